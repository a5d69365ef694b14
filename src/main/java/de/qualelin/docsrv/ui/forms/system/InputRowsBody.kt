package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.model.Workflow
import kweb.ElementCreator
import kweb.TbodyElement
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.tr

/**
 * The body for the actions table
 *
 * @param workflow the KVar holding the current workflow
 * @param activeActionIdx the active action to be edited
 * @param selectedIdx the index of the current workflow input that should be displayed inline
 * @param editAtIndex that field needs to be updated when the the field of index selectedIdx should be changed
 */
internal class InputRowsBody(
    private val workflow: KVar<Workflow>,
    private val activeActionIdx: KVar<Int>,
    private val selectedIdx: Int?,
    private val editAtIndex: KVar<Int?>,
) : ((ElementCreator<TbodyElement>) -> Unit?) {
    override fun invoke(builder: ElementCreator<TbodyElement>): Unit? {
        // get throws if activeActionIdx is outside the actions list. The result is null when
        // actions or the action's inputs are null, and Unit otherwise.
        return workflow.value.actions?.get(activeActionIdx.value)?.inputs?.forEachIndexed { index, field ->
            // Either display the row as a row that has an edit-button ...
            if (selectedIdx == null || selectedIdx != index) {
                // selectedIdx is a plain Int captured when the body is built, so changing
                // editAtIndex alone does not re-render these rows.
                builder.tr().new { WorkflowInputRow(field, editAtIndex, index, workflow, activeActionIdx)(this) }
            } else {
                // or display inline editing as table rows iff the user has clicked the edit button
                builder.workflowInputInlineEditForm(
                    field,
                    fomantic.icon.check,
                    true,
                    SaveInputEdit(workflow, activeActionIdx, editAtIndex)
                )
            }
        }
    }
}
