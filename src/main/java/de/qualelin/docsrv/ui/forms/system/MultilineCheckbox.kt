/*
 * Adds a localized multiline checkbox backed by a new KVar that is created on each call and kept
 * nowhere in this object.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.ui.checkBoxInput
import kweb.DivElement
import kweb.ElementCreator
import kweb.state.KVar

object MultilineCheckbox : Function1<ElementCreator<DivElement>, Unit> {

    override fun invoke(field: ElementCreator<DivElement>) {
        field.checkBoxInput(field.i18n("ui.forms.system.workflowForm.multilineCheckbox", "mehrzeilig?"), KVar(false))
    }
}
