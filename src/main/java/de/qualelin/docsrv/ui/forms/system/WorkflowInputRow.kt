package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.model.Workflow
import de.qualelin.docsrv.model.WorkflowInput
import kweb.Element
import kweb.ElementCreator
import kweb.TrElement
import kweb.new
import kweb.state.KVar
import kweb.td

/**
 * A TableRow element that renders all columns for the table holding all inputs in the current Action
 *
 * @param field the field being rendered in this row of the HTML Table
 * @param editAtIndex the index that should be set when a user wants to edit that the field
 * @param index the Index of the field in the input table
 */
internal class WorkflowInputRow(
    private val field: WorkflowInput,
    private val editAtIndex: KVar<Int?>,
    private val index: Int,
    private val workflow: KVar<Workflow>,
    private val activeActionIdx: KVar<Int>,
) : ((ElementCreator<TrElement>) -> Element) {
    /**
     * Null name, kind or description renders as an empty cell. Only the last cell, holding the
     * edit control, is returned as this row's Element.
     */
    override fun invoke(builder: ElementCreator<TrElement>): Element {
        // {{  Name  }}
        builder.td().text(field.name ?: "")

        // {{  Kind  }}
        builder.td().text(field.kind?.toString() ?: "")

        // {{  Description  }}
        builder.td().text(field.description ?: "")

        // {{  Action Icon  }}
        return builder.td().new { EditInputClick(editAtIndex, index, workflow, activeActionIdx)(this) }
    }
}
