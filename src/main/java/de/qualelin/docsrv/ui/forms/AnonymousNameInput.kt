/*
 * Renders a translated label and then a form input for a signer's name, passing the caller's KVar
 * and element id to formInput and returning the resulting BasicFormInput.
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

internal class AnonymousNameInput(
    private val anonymousSignerName: KVar<String>,
    private val inputId: String,
) : (ElementCreator<DivElement>) -> BasicFormInput {
    override fun invoke(render: ElementCreator<DivElement>): BasicFormInput {
        i18nText(render.label(), "ui.modals.signDocumentModal.anonymousNameLabel", "Ihr Name")
        // DocumentSignRoleRenderer builds this only when getAuthenticatedUser finds no user, so
        // only anonymous signers are asked for a name.
        return render.formInput(
            null,
            i18n(render, "ui.modals.signDocumentModal.anonymousNamePlaceholder", "Ihr Name"),
            true,
            anonymousSignerName,
            inputId = inputId
        )
    }
}
