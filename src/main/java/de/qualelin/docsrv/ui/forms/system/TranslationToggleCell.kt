/*
 * Puts a toggle link and a reactive region in one cell. Clicking the link runs
 * ShowTranslationsToggle on the shared flag, and render rebuilds TranslationGrid whenever that
 * flag changes.
 */
package de.qualelin.docsrv.ui.forms.system

import kweb.ElementCreator
import kweb.TdElement
import kweb.a
import kweb.new
import kweb.state.KVar
import kweb.state.render

/**
 * Cell with translations edit fields
 */
class TranslationToggleCell(
    private val showTranslations: KVar<Boolean>,
    private val nameTranslationValues: Map<String, KVar<String>>,
    private val descTranslationValues: Map<String, KVar<String>>
) : Function1<ElementCreator<TdElement>, Unit> {

    override fun invoke(creator: ElementCreator<TdElement>) {
        // toggle translations / click handler
        creator.a(href = "#").on.click(ShowTranslationsToggle(showTranslations)).new { TranslationsToggleLabel(showTranslations)(this) }

        // render translation block
        creator.render(showTranslations, block = TranslationGrid(nameTranslationValues, descTranslationValues))
    }
}
