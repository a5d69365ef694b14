/*
 * Describes one input: name and description with their translation maps, plus kind and options;
 * all default to null.
 */
package de.qualelin.docsrv.model

data class WorkflowInput(

    var name: String? = null,

    var nameTranslations: Map<String, String>? = null,

    var description: String? = null,

    var descriptionTranslations: Map<String, String>? = null,

    var kind: WorkflowInputKind? = null,

    var options: WorkflowInputOptions? = null
)
