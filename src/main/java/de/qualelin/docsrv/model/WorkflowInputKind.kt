/*
 * Fixes the set of values a WorkflowInput's kind property can hold.
 */
package de.qualelin.docsrv.model

enum class WorkflowInputKind {
    TextInput, FileInput, SelectFromList, Checkbox, Sign, SketchField, ReceiptMail, Hyperlink
}
