/*
 * Draws the action cell of one row in the workflow inputs table: an edit icon and a trash icon.
 * Edit stores the row index in editAtIndex, which the form uses to open that row inline. Trash
 * closes any inline edit and then removes the input at that index from the active action of the
 * workflow.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.model.Workflow
import kweb.Element
import kweb.ElementCreator
import kweb.TdElement
import kweb.classes
import kweb.i
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar

/**
 * The action cell of an input row: the edit icon opens the row at [index] inline (sets
 * [editAtIndex]), the trash icon removes that input from the active action.
 */
internal class EditInputClick(
    private val editAtIndex: KVar<Int?>,
    private val index: Int,
    private val workflow: KVar<Workflow>,
    private val activeActionIdx: KVar<Int>,
) : (ElementCreator<TdElement>) -> Element {
    override fun invoke(cell: ElementCreator<TdElement>): Element {
        // The edit icon is what invoke returns to its caller.
        val edit = cell.i(fomantic.edit.icon.classes("link")).on.click { editAtIndex.value = index }
        cell.i(fomantic.trash.icon.classes("link")).on.click {
            // Editing is closed first: after the removal the indexes shift, so an open index could
            // point at a different input.
            editAtIndex.value = null
            workflow.value = workflow.value.modifyWorkflowActionWithIndex(activeActionIdx.value) {
                // The input is removed by position. A null inputs list stays null, and an index
                // past the end removes nothing.
                it.copy(inputs = it.inputs?.filterIndexed { i, _ -> i != index })
            }
        }
        return edit
    }
}
