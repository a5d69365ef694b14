/*
 * Render block for the translations area: given the current flag, it builds a two-column grid of
 * translation editors, or nothing when the flag is false.
 */
package de.qualelin.docsrv.ui.forms.system

import kweb.Element
import kweb.ElementCreator
import kweb.div
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar

class TranslationGrid(
    private val nameTranslationValues: Map<String, KVar<String>>,
    private val descTranslationValues: Map<String, KVar<String>>
) : Function2<ElementCreator<Element>, Boolean, Unit> {

    override fun invoke(creator: ElementCreator<Element>, showTranslations: Boolean) {
        // Kweb render calls this again on every change of the observed flag, so false leaves the
        // region empty.
        if (showTranslations) {
            creator.div(fomantic.ui.two.column.grid).new { TranslationColumns(nameTranslationValues, descTranslationValues)(this) }
        }
    }
}
