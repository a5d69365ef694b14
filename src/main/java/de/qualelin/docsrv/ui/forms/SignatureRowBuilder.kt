/*
 * Wraps the pad controls in a flex row with vertically centred items and a 1em gap. The row's
 * content is built by SignatureButtonBuilder.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.ui.SignatureElement
import kweb.DivElement
import kweb.Element
import kweb.ElementCreator
import kweb.div
import kweb.new

class SignatureRowBuilder(private val sigPad: SignatureElement): (ElementCreator<DivElement>) -> Element {
    override fun invoke(div: ElementCreator<DivElement>): Element = div.div().apply {
        setAttributeRaw("style", "display: flex; align-items: center; gap: 1em;")
    }.new { SignatureButtonBuilder(sigPad)(this) }
}
