package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.model.Workflow
import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.logger
import kweb.state.KVar

/**
 * Adds a completely new WorkflowInput to the current action
 * @param workflow the current workflow
 * @param activeActionIdx the current index of the action
 */
internal class AddWorkflowInput(
    private val workflow: KVar<Workflow>,
    private val activeActionIdx: KVar<Int>,
) : ((WorkflowInput) -> Unit) {
    override fun invoke(workflowInput: WorkflowInput) {
        val newWorkflowValue = workflow.value.copy(actions = workflow.value.actions?.mapIndexed { index, workflowAction ->
            if (index != activeActionIdx.value) workflowAction else {
                // Null inputs count as empty, so the first added input yields a one-element list.
                // If actions is null, the input is dropped.
                workflowAction.copy(inputs = (workflowAction.inputs ?: emptyList()) + workflowInput)
            }
        }?.toList())
        // The Workflow is replaced through the KVar with a new copy instead of being edited in
        // place.
        workflow.value = newWorkflowValue
        logger.info("workflowInputInlineEditForm::save finished")
    }
}
