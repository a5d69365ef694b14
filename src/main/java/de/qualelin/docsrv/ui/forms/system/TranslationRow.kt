/*
 * Produces a table row with one cell that holds the translations toggle link and the collapsible
 * translation grid. The flag and both maps are passed straight through.
 */
package de.qualelin.docsrv.ui.forms.system

import kweb.ElementCreator
import kweb.TrElement
import kweb.new
import kweb.td
import kweb.state.KVar
import kweb.util.json

class TranslationRow(
    private val showTranslations: KVar<Boolean>,
    private val nameTranslationValues: Map<String, KVar<String>>,
    private val descTranslationValues: Map<String, KVar<String>>
) : Function1<ElementCreator<TrElement>, Unit> {

    override fun invoke(creator: ElementCreator<TrElement>) {
        // single cell spanning 4 columns
        creator.td(mapOf("colspan" to "4".json)).new { TranslationToggleCell(showTranslations, nameTranslationValues, descTranslationValues)(this) }
    }
}
