/*
 * Builds the pad controls. A basic icon button holds a trash icon and clears the signature pad on
 * click, followed by a greyed, translated hint span.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.ui.SignatureElement
import kweb.DivElement
import kweb.Element
import kweb.ElementCreator
import kweb.button
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.span

class SignatureButtonBuilder(private val sigPad: SignatureElement): (ElementCreator<DivElement>) -> Element {
    override fun invoke(div: ElementCreator<DivElement>): Element {
        div.button(fomantic.ui.icon.basic.button).apply {
            this.new { TrashIconBuilder(this) }
            on.click(SignatureClearHandler(sigPad))
        }
        // Only the span is returned; the button is created in div but is not part of the result.
        return div.span().apply {
            setAttributeRaw("style", "color: #999; font-size: 0.9em;")
        }.i18nText("ui.forms.documentForms.drawHere", "hier zeichnen")
    }
}
