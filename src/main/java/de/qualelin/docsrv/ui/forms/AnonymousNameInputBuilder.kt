/*
 * Renders a label and a required text input that is bound to the anonymous signer's name inside a
 * modal div.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.ui.BasicFormInput
import de.qualelin.docsrv.ui.formInput
import kweb.DivElement
import kweb.ElementCreator
import kweb.label
import kweb.state.KVar

internal class AnonymousNameInputBuilder(
    private val anonymousSignerName: KVar<String>,
    private val anonymousNameInputId: String
) : (ElementCreator<out DivElement>) -> BasicFormInput {
    /**
     * The label is added first so that it sits above the input. The input gets no label of its
     * own. Its fixed id lets the sign handler highlight it later.
     */
    override fun invoke(modalObj: ElementCreator<out DivElement>): BasicFormInput {
        i18nText(modalObj.label(), "ui.modals.signDocumentModal.anonymousNameLabel", "Ihr Name")
        return modalObj.formInput(
            value = anonymousSignerName,
            required = true,
            placeholder = i18n(modalObj, "ui.modals.signDocumentModal.anonymousNamePlaceholder", "Ihr Name"),
            label = null,
            inputId = anonymousNameInputId
        )
    }
}
