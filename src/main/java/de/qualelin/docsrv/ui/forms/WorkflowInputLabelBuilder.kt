/*
 * Adds a label with a workflow input's name and a paragraph with its description, each in the
 * session language.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.getForLocale
import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.model.getSessionLanguage
import kweb.DivElement
import kweb.Element
import kweb.ElementCreator
import kweb.label
import kweb.p

internal class WorkflowInputLabelBuilder(private val input: WorkflowInput) :
    (ElementCreator<out DivElement>) -> Element {
    override fun invoke(modalContent: ElementCreator<out DivElement>): Element {
        // getForLocale receives the translations, the session language and the plain value. A null
        // result is shown as empty text.
        modalContent.label().text(
            getForLocale(
                input.nameTranslations, getSessionLanguage(modalContent.browser), input.name
            ) ?: ""
        )
        // Only the paragraph is returned, while the label stays in the modal just before it.
        return modalContent.p().text(
            getForLocale(
                input.descriptionTranslations, getSessionLanguage(modalContent.browser), input.description
            ) ?: ""
        )
    }
}
