/*
 * Click handler that wipes the signature pad and ignores the mouse event itself.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.ui.SignatureElement
import kweb.html.events.MouseEvent

class SignatureClearHandler(private val sigPad: SignatureElement): (MouseEvent) -> Unit {
    override fun invoke(it: MouseEvent) = sigPad.clear()
}
