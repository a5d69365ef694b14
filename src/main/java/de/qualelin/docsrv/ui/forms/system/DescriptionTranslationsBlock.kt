/*
 * Renders a bold, localized heading and then one labeled mini input per supported locale. Each
 * input is bound to that locale's description value in the map.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.ui.supportedLocales
import kweb.DivElement
import kweb.ElementCreator
import kweb.div
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.span
import kweb.state.KVar
import kweb.util.json

class DescriptionTranslationsBlock(private val descTranslationValues: Map<String, KVar<String>>) :
    Function1<ElementCreator<DivElement>, Unit> {
    override fun invoke(column: ElementCreator<DivElement>) {
        column.span(mapOf("style" to "font-weight:bold".json)).i18nText(
            "ui.forms.system.workflowForm.translationsDescription",
            "Beschreibung"
        )
        // Inputs appear in the order of supportedLocales. Each one is keyed by its
        // browserLanguageIso2 value, so the map needs an entry for every such code.
        for (locale in supportedLocales) {
            val langCode = locale.browserLanguageIso2
            column.div(fomantic.ui.labeled.input.mini).new { LocaleInputField(locale, langCode, descTranslationValues)(this) }
        }
    }
}
