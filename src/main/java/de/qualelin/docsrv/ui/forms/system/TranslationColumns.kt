/*
 * Fills a grid with two columns. The first lists name translations through TranslationsLocaleList,
 * and the second holds description inputs from DescriptionTranslationsBlock. Each map goes only to
 * its own column.
 */
package de.qualelin.docsrv.ui.forms.system

import kweb.DivElement
import kweb.ElementCreator
import kweb.div
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar

class TranslationColumns(
    private val nameTranslationValues: Map<String, KVar<String>>,
    private val descTranslationValues: Map<String, KVar<String>>
) : Function1<ElementCreator<DivElement>, Unit> {
    override fun invoke(creator: ElementCreator<DivElement>) {
        creator.div(fomantic.column).new { TranslationsLocaleList(nameTranslationValues)(this) }
        creator.div(fomantic.column).new { DescriptionTranslationsBlock(descTranslationValues)(this) }
    }
}
