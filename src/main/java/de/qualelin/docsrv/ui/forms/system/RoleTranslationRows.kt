/*
 * Builds one labelled text input per supported locale, showing the locale's flag and two-letter
 * code, and binds each input to the KVar stored under that code in roleTranslationValues.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.ui.bindText
import de.qualelin.docsrv.ui.supportedLocales
import kweb.DivElement
import kweb.ElementCreator
import kweb.InputType
import kweb.div
import kweb.i
import kweb.input
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.span
import kweb.state.KVar

internal class RoleTranslationRows(
    private val roleTranslationValues: Map<String, KVar<String>>,
) : (ElementCreator<DivElement>) -> Unit {
    override fun invoke(container: ElementCreator<DivElement>) {
        supportedLocales.forEach { locale ->
            val isoKey = locale.browserLanguageIso2
            container.div(fomantic.column).new {
                div(fomantic.ui.labeled.input.mini).new {
                    div(fomantic.ui.label).new {
                        i(locale.flag)
                        span().text(" $isoKey")
                    }
                    // The !! throws if roleTranslationValues lacks an entry for a supported
                    // locale's code, so the map must cover every locale.
                    input(type = InputType.text).bindText(roleTranslationValues[isoKey]!!)
                }
            }
        }
    }
}
