package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.model.WorkflowAction

internal class TranslationCopier(
    private val newTrans: Map<String, String>,
) : (WorkflowAction) -> WorkflowAction {
    override fun invoke(action: WorkflowAction): WorkflowAction {
        // Replaces the role translations as a whole; the passed action is not modified.
        return action.copy(roleTranslations = newTrans)
    }
}
