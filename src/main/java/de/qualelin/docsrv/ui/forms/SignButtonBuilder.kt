/*
 * Creates a basic Fomantic icon button containing a trash icon inside the given div creator, and
 * returns it so the caller can place it.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.ui.SignatureElement
import kweb.ButtonElement
import kweb.DivElement
import kweb.ElementCreator
import kweb.button
import kweb.new
import kweb.plugins.fomanticUI.fomantic

class SignButtonBuilder(val sigPad: SignatureElement): (ElementCreator<DivElement>) -> ButtonElement {
    override fun invoke( element: ElementCreator<DivElement>): ButtonElement {
        val elm = element.button(fomantic.ui.icon.basic.button)

        elm.new {
            TrashIconBuilder(this)
        }

        // Clicks go to a SignatureClearHandler bound to sigPad, the same pad this builder
        // received.
        elm.on.click(SignatureClearHandler(sigPad))
        return elm
    }
}
