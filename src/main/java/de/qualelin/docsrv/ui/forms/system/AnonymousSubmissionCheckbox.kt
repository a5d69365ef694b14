package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.ui.checkBoxInput
import kweb.DivElement
import kweb.ElementCreator
import kweb.state.KVar

/**
 * Checkbox that allows filling in without login
 *
 * @param kvarAnonymousSubmission the current permission on whether anonymous submissions are allowed
 */
internal class AnonymousSubmissionCheckbox(
    private val kvarAnonymousSubmission: KVar<Boolean>,
) : ((ElementCreator<DivElement>) -> Unit) {
    override fun invoke(builder: ElementCreator<DivElement>) {
        // The label is looked up under the i18n key, with the German text as fallback. The checked
        // state comes from kvarAnonymousSubmission.
        checkBoxInput(
            builder,
            i18n(
                builder,
                "ui.forms.system.workflowForm.allowAnonymousSignatureCheckbox",
                "Ausfüllen ohne Anmeldung erlauben"
            ),
            kvarAnonymousSubmission
        )
    }
}
