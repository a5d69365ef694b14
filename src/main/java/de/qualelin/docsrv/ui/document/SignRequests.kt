/*
 * Lists the documents that still wait for signatures and shows a single one to sign, both only
 * after login. openRoles decides per workflow action by counting the existing signatures of that
 * role. The list page runs it over every stored document and keeps those with at least one open
 * role. The single page reuses the preview and sign modal of the document page. There a completed
 * signing sends the browser back to the list instead of reloading.
 */
package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.authRequired
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.ui.modals.signDocumentModal
import de.qualelin.docsrv.ui.navigateTo
import de.qualelin.docsrv.ui.withStyle
import kweb.ElementCreator
import kweb.a
import kweb.button
import kweb.div
import kweb.h2
import kweb.plugins.fomanticUI.fomantic
import org.litote.kmongo.findOneById

/** The roles of [doc]'s workflow still open: no signature of the role yet, or fewer than its maxSubmissions. */
fun openRoles(doc: Document): List<WorkflowAction> = doc.workflow?.actions.orEmpty().filter { action ->
    doc.signatures.orEmpty().count { it.role == action.role }.let { it == 0 || it < (action.permissions?.maxSubmissions ?: 0) }
}

/** /doc_sign_requests: the documents with an open role, each linking to its sign request. */
fun ElementCreator<*>.handleSignRequestList() = authRequired { c ->
    c.div(fomantic.ui.container.withStyle("padding:1em;")) {
        // Every document is loaded and checked in memory. With maxSubmissions 2 and one signature,
        // 1 < 2 keeps the role open. Without maxSubmissions a role is open only while unsigned.
        // The pair keeps the roles for the description below.
        val docs = db().documents.find().map { it to openRoles(it) }.filter { it.second.isNotEmpty() }
        // When nothing is open, the message is shown above an empty list.
        if (docs.isEmpty()) div(fomantic.ui.message).i18nText("ui.document.signRequests.empty", "Keine offenen Signaturanfragen")
        div(fomantic.ui.relaxed.divided.list) {
            docs.forEach { (d, roles) -> div(fomantic.item) {
                // The link goes to the single sign request page of that document, handled by
                // handleViewSignRequest.
                a(fomantic.header, "/doc_sign_requests/${d._id}").text(d.name ?: "")
                // A role without a name appears as an empty entry in the comma-separated text.
                div(fomantic.description).text(roles.joinToString { it.role ?: "" })
            } }
        }
    }
}

/** /doc_sign_requests/{id}: name, preview and a sign button that goes back to the list once signed. */
fun ElementCreator<*>.handleViewSignRequest(id: String) = authRequired { c ->
    c.div(fomantic.ui.container.withStyle("padding:1em;")) {
        // An unknown id shows only the not-found message.
        val doc = db().documents.findOneById(id) ?: return@div notFound().let {}
        h2(fomantic.ui.header).text(doc.name ?: "")
        // The signed document and signature passed to the callback are not needed here; only the
        // navigation happens.
        val modal = signDocumentModal(doc, reloadAfterSign = false) { _, _ -> browser.navigateTo("/doc_sign_requests") }
        button(fomantic.ui.primary.button).i18nText("ui.document.sign", "Signieren").on.click { modal.open() }
        documentPreview(doc)
    }
}
