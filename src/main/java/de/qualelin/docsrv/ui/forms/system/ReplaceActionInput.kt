package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.WorkflowInput
import kweb.state.KVar

/**
 * Replace the input at the current index with WorkflowInput instance
 *
 * @param editAtIndex the index that should be replaced
 * @param newWorkflowInput the instance that should replace the old one
 */
internal class ReplaceActionInput(private val editAtIndex: KVar<Int?>, private val newWorkflowInput: WorkflowInput) : ((WorkflowAction) -> WorkflowAction) {
    override fun invoke(oldAction: WorkflowAction): WorkflowAction {
        // When editAtIndex is null no index matches, so the list comes back unchanged. A null
        // inputs list stays null.
        val newInputList =
            oldAction.inputs?.mapIndexed { index, workflowField -> if (index != editAtIndex.value) workflowField else newWorkflowInput }
        return oldAction.copy(inputs = newInputList)
    }
}
