/*
 * Holds one workflow action's role, role translations, inputs, permissions and dependencies; every
 * property defaults to null.
 */
package de.qualelin.docsrv.model

data class WorkflowAction (
    var role: String? = null,

    var roleTranslations: Map<String, String>? = null,

    var inputs: List<WorkflowInput>? = null,

    var permissions: WorkflowActionPermissions? = null,

    var dependencies: List<WorkflowActionDependency>? = null,
)
