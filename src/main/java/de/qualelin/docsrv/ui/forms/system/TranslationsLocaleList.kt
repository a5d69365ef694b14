package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.ui.bindText
import de.qualelin.docsrv.ui.supportedLocales
import kweb.DivElement
import kweb.ElementCreator
import kweb.InputType
import kweb.div
import kweb.i
import kweb.input
import kweb.new
import kweb.span
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.util.json

/**
 * Renders the bold "Name" label and one input field per supported locale below it.
 * Each input is labelled with the locale's flag icon and ISO language code.
 */
internal class TranslationsLocaleList(
    private val nameTranslationValues: Map<String, KVar<String>>
) : (ElementCreator<DivElement>) -> Unit {
    override fun invoke(cell: ElementCreator<DivElement>) {
        cell.span(mapOf("style" to "font-weight:bold".json)).i18nText("ui.forms.system.workflowForm.translationsName", "Name")
        for (locale in supportedLocales) {
            // The same code serves as the map key and as the visible label.
            val langCode = locale.browserLanguageIso2
            cell.div(fomantic.ui.labeled.input.mini).new {
                div(fomantic.ui.label).new {
                    i(locale.flag)
                    span().text(" $langCode")
                }
                // The map needs an entry for every supported locale's code. A missing key throws
                // NullPointerException while the list renders. The field uses that key's KVar.
                input(type = InputType.text).apply { bindText(nameTranslationValues[langCode]!!) }
            }
        }
    }
}
