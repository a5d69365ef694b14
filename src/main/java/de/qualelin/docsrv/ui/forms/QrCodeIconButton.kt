/*
 * Adds a Fomantic qrcode icon inside the given button and returns that icon element. It attaches
 * no click handler of its own.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.ui.qrcode
import kweb.ButtonElement
import kweb.ElementCreator
import kweb.IElement
import kweb.i
import kweb.plugins.fomanticUI.fomantic

internal object QrCodeIconButton : (ElementCreator<ButtonElement>) -> IElement {
    override fun invoke(btnIcon: ElementCreator<ButtonElement>): IElement {
        return btnIcon.i(fomantic.icon.qrcode)
    }
}
