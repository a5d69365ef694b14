package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.model.Workflow
import de.qualelin.docsrv.model.WorkflowInput
import kweb.ElementCreator
import kweb.TableElement
import kweb.new
import kweb.state.KVar
import kweb.tbody
import kweb.thead

/**
 * The table for the inputs of the current action
 *
 * @param workflow the workflow
 * @param activeActionIdx the index of the current action
 */
internal class InputsTable(
    private val workflow: KVar<Workflow>,
    private val activeActionIdx: KVar<Int>,
    private val selectedIdx: Int?,
    private val editAtIndex: KVar<Int?>,
) : ((ElementCreator<TableElement>) -> Unit) {
    override fun invoke(builder: ElementCreator<TableElement>) {
        // add the header to the table
        builder.thead().new { WorkflowTableHeaderBuilder(this) }

        // iterate over every workflow.action.input and render it inside a tr
        builder.tbody().new { InputRowsBody(workflow, activeActionIdx, selectedIdx, editAtIndex)(this) }

        // Add a new row that can insert values into the input list
        builder.workflowInputInlineEditForm(WorkflowInput()) { AddWorkflowInput(workflow, activeActionIdx)(it) }
    }
}
