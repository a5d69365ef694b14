/*
 * Builds an icon-only trash button in the modal; clicking it clears the given signature sketch
 * pad.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.ui.SignatureElement
import kweb.ButtonElement
import kweb.DivElement
import kweb.ElementCreator
import kweb.button
import kweb.i
import kweb.new
import kweb.plugins.fomanticUI.fomantic

internal class ClearSignatureButtonBuilder(private val sketchPad: SignatureElement) :
    (ElementCreator<out DivElement>) -> ButtonElement {
    override fun invoke(modalContent: ElementCreator<out DivElement>): ButtonElement {
        // apply returns the button itself, so the caller gets the element after the icon and the
        // click handler are attached.
        return modalContent.button(fomantic.ui.icon.basic.button).apply {
            new { i(fomantic.icon.trash) }
            on.click {
                sketchPad.clear()
            }
        }
    }
}
