/*
 * Builds the modal for signing a document as a small step flow: a shared `state` KVar decides
 * which footer buttons render, and `documentSignForm` shows the matching step. The footer buttons
 * and the form talk only through KVars. Setting `submitFlag` or `submitFinalFlag` to true asks the
 * form to check or sign, and the form reports problems through `footerValidationMessage`. A
 * listener on the modal's open state puts every KVar back to its start value when the modal
 * closes, so each opening begins at the first step.
 */
package de.qualelin.docsrv.ui.modals

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.Signature
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.ui.buttonWithAsyncLoader
import de.qualelin.docsrv.ui.modalWithActions
import de.qualelin.docsrv.ui.ModalView
import de.qualelin.docsrv.ui.forms.DocumentSignState
import de.qualelin.docsrv.ui.forms.documentSignForm
import de.qualelin.lib.model.PrivatePublicKeyPair
import kweb.ElementCreator
import kweb.button
import kweb.span
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.render

/**
 * Returns the state that follows the given state.
 */
fun nextState(current: DocumentSignState): DocumentSignState = when (current) {
    // From the first step the flow always moves on to INSERT_SIGN; for example,
    // nextState(GENERAL_DATA) gives INSERT_SIGN.
    DocumentSignState.GENERAL_DATA -> DocumentSignState.INSERT_SIGN
    // SIGN also leads to INSERT_SIGN, and any state not listed, such as INSERT_SIGN, maps to
    // itself, so the last step has no successor.
    DocumentSignState.SIGN -> DocumentSignState.INSERT_SIGN
    else -> current
}

/**
 * Returns the state that precedes the given state.
 */
fun prevState(current: DocumentSignState): DocumentSignState = when (current) {
    // Both later steps go back to GENERAL_DATA, and GENERAL_DATA maps to itself.
    DocumentSignState.SIGN -> DocumentSignState.GENERAL_DATA
    DocumentSignState.INSERT_SIGN -> DocumentSignState.GENERAL_DATA
    else -> current
}

/**
 * Creates the modal for signing the given [Document].
 * All form state is reset when the modal is closed.
 */
fun ElementCreator<*>.signDocumentModal(
    doc: Document,
    reloadAfterSign: Boolean = true,
    onSignFunc: (Document, Signature) -> Unit = { _, _ -> }
): ModalView {

    // Starts at the first step; the close listener restores this value.
    val state = KVar(DocumentSignState.GENERAL_DATA)
    val submitFlag = KVar(false)
    val submitFinalFlag = KVar(false)
    // Stays null until the form sets a role; the Next button refuses to advance while it is null.
    val role = KVar<WorkflowAction?>(null)
    val key = KVar<PrivatePublicKeyPair?>(null)
    val footerValidationMessage = KVar<String?>(null)
    val filesToAdd = ArrayList<FileData>()

    val title = i18n("ui.modals.signDocumentModal.title", "Dokument signieren")
    val functions = listOf<ElementCreator<*>.(ModalView) -> Unit>(
        { modal ->
            buttonWithAsyncLoader(
                i18n("ui.modals.signDocumentModal.action.cancel", "Abbrechen"),
                fomantic.ui.basic.negative.button,
                true
            ) {
                // Clears any stale hint so it is not shown the next time the modal opens.
                footerValidationMessage.value = null
                modal.close()
            }
        },
        { _ ->
            render(footerValidationMessage) { msg ->
                if (msg != null) {
                    span().text(msg)
                }
            }
        },
        { _ ->
            render(state) { s ->
                if (s != DocumentSignState.GENERAL_DATA) {
                    // Back is offered on every step except the first, since going back from
                    // GENERAL_DATA would leave it unchanged.
                    button(fomantic.ui.button).text(i18n("ui.modals.signDocumentModal.action.back", "Zurück")).on.click {
                        footerValidationMessage.value = null
                        state.value = prevState(state.value)
                    }
                }
            }
        },
        { _ ->
            render(state) { s ->
                if (s == DocumentSignState.GENERAL_DATA) {
                    button(fomantic.ui.primary.button).text(i18n("ui.modals.signDocumentModal.action.next", "Weiter")).on.click {
                        submitFlag.value = true
                        // documentSignForm sets the footer hint while a check fails: then the step stays.
                        if (role.value != null && footerValidationMessage.value == null) {
                            state.value = nextState(state.value)
                        }
                    }
                }
            }
        },
        { _ ->
            render(state) { s ->
                if (s == DocumentSignState.INSERT_SIGN) {
                    // The form watches this flag; the button only raises it, and the form does the
                    // signing.
                    button(fomantic.ui.primary.button).text(i18n("ui.modals.signDocumentModal.action.sign", "Signieren")).on.click {
                        submitFinalFlag.value = true
                    }
                }
            }
        }
    )
    // The form gets the same KVars as the footer buttons, so a step change made by a button
    // re-renders the form's content.
    val modal = modalWithActions(title, false, functions) { m ->
        documentSignForm(
            doc, m, state, submitFlag, submitFinalFlag,
            role, key, footerValidationMessage,
            reloadAfterSign,
            onSignFunc
        )
    }

    // Reset the form whenever the modal gets closed
    modal.isOpen.addListener { _, isNowOpen ->
        if (!isNowOpen) {
            // Clearing role and key as well means a reopened modal cannot reuse a choice or key
            // from an earlier session.
            state.value = DocumentSignState.GENERAL_DATA
            submitFlag.value = false
            submitFinalFlag.value = false
            footerValidationMessage.value = null
            role.value = null
            key.value = null
            filesToAdd.clear()
        }
    }
    return modal
}
