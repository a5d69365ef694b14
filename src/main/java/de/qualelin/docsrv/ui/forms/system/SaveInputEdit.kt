package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.model.Workflow
import de.qualelin.docsrv.model.WorkflowInput
import kweb.state.KVar

/**
 * Save the edits from the current WorkflowInput inline from
 * @param workflow the current workflow instance
 * @param activeActionIdx the index in which edit mode the current tab is
 * @param editAtIndex the index of the field that needs to be replaced
 */
internal class SaveInputEdit(
    private val workflow: KVar<Workflow>,
    private val activeActionIdx: KVar<Int>,
    private val editAtIndex: KVar<Int?>,
) : ((WorkflowInput) -> Unit) {
    /**
     * The order matters: the replacement must run while editAtIndex still holds the row index.
     * Resetting it first would make ReplaceActionInput match no row and drop the edit.
     */
    override fun invoke(newWorkflowInput: WorkflowInput) {
        // replace the previous action
        workflow.value = workflow.value.modifyWorkflowActionWithIndex(
            activeActionIdx.value,
            ReplaceActionInput(editAtIndex, newWorkflowInput)
        )
        // reset the edit index
        editAtIndex.value = null
    }

}
