/*
 * Creates a div with the Fomantic UI field classes under the given creator and returns it for
 * further nesting.
 */
package de.qualelin.docsrv.ui.forms.system

import kweb.Element
import kweb.ElementCreator
import kweb.div
import kweb.plugins.fomanticUI.fomantic

object FieldDivRenderer : Function1<ElementCreator<*>, Element> {
    override fun invoke(creator: ElementCreator<*>): Element {
        return creator.div(fomantic.ui.field)
    }
}
