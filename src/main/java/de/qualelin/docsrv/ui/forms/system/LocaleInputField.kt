/*
 * Builds one entry of the translations editor: a label showing the flag and language code, then a
 * text input bound via bindText to the KVar stored under that code.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.ui.SupportedLocale
import de.qualelin.docsrv.ui.bindText
import kweb.DivElement
import kweb.ElementCreator
import kweb.InputElement
import kweb.InputType
import kweb.div
import kweb.input
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar

class LocaleInputField(
    private val locale: SupportedLocale,
    private val langCode: String,
    private val descTranslationValues: Map<String, KVar<String>>
) : Function1<ElementCreator<DivElement>, InputElement> {
    /**
     * The map must hold a KVar for every supported locale's language code, or its lookup throws.
     */
    override fun invoke(field: ElementCreator<DivElement>): InputElement {
        // The label div is created before the input, so it comes first inside the labeled input
        // container.
        field.div(fomantic.ui.label).new { LocaleFlagLabel(locale, langCode)(this) }
        // Every call creates a new input element, so invoking this twice on the same creator
        // yields two inputs bound to the same KVar.
        val input = field.input(type = InputType.text)
        input.bindText(descTranslationValues[langCode]!!)
        return input
    }
}
