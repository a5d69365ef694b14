/*
 * Holds extra input options; its one property, signing options, defaults to null.
 */
package de.qualelin.docsrv.model

data class WorkflowInputOptions(
    var signInputOptions: SignInputOptions? = null
)
