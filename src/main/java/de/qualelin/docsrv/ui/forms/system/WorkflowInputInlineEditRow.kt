/*
 * Builds one table row for a workflow input: three cells rendered from the input KVar, then a cell
 * with an icon link that, on click, passes an updated WorkflowInput to saveFunc.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.model.WorkflowInput
import kweb.Element
import kweb.ElementCreator
import kweb.TrElement
import kweb.a
import kweb.i
import kweb.new
import kweb.td
import kweb.plugins.fomanticUI.FomanticUIClasses
import kweb.state.KVar

internal class WorkflowInputInlineEditRow(
    private val input: KVar<WorkflowInput>,
    private val iconClass: FomanticUIClasses,
    private val nameTranslationValues: Map<String, KVar<String>>,
    private val descTranslationValues: Map<String, KVar<String>>,
    private val saveFunc: (WorkflowInput) -> Unit
) : (ElementCreator<TrElement>) -> Element {
    override fun invoke(tr: ElementCreator<TrElement>): Element {
        tr.td().inputNameCell(input)
        tr.td().inputDescriptionCell(input)
        tr.td().inputFlagCell(input)

        return tr.td().new {
            a(href = "#").new {
                i(iconClass).on.click {
                    // Translation KVars are read only at click time, and blank entries are
                    // dropped; if none remain the field becomes null, not an empty map, e.g.
                    // {de="Name", en=""} gives {de="Name"}.
                    val nameTrans = nameTranslationValues.mapValues { it.value.value }
                        .filterValues { it.isNotBlank() }
                        .takeIf { it.isNotEmpty() }
                    val descTrans = descTranslationValues.mapValues { it.value.value }
                        .filterValues { it.isNotBlank() }
                        .takeIf { it.isNotEmpty() }
                    // The input KVar itself is left unchanged; saveFunc gets a copy with only the
                    // two translation fields replaced.
                    saveFunc(input.value.copy(nameTranslations = nameTrans, descriptionTranslations = descTrans))
                }
            }
        }
    }
}
