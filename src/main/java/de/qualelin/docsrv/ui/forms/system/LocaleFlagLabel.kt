/*
 * Fills a label with the locale's flag icon and a text span holding the language code, and returns
 * that span.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.ui.SupportedLocale
import kweb.DivElement
import kweb.Element
import kweb.ElementCreator
import kweb.i
import kweb.span

class LocaleFlagLabel(private val locale: SupportedLocale, private val langCode: String) : Function1<ElementCreator<DivElement>, Element> {
    override fun invoke(label: ElementCreator<DivElement>): Element {
        label.i(locale.flag)
        // The leading space separates the code text from the icon.
        return label.span().text(" " + langCode)
    }
}
