/*
 * Singleton that adds a Fomantic trash icon inside the given button and returns that icon element.
 */
package de.qualelin.docsrv.ui.forms

import kweb.ButtonElement
import kweb.ElementCreator
import kweb.IElement
import kweb.i
import kweb.plugins.fomanticUI.fomantic

object TrashIconBuilder : (ElementCreator<ButtonElement>) -> IElement {
    override fun invoke(button: ElementCreator<ButtonElement>) = button.i(fomantic.icon.trash)
}
