/*
 * Renders the page of a single document and its two views, a page-by-page PDF preview and a table
 * of its signatures. handleDocument loads the document and defers to another host when the URL
 * names one. It then picks the view from the page segment and adds the sign button with its modal.
 * The preview turns the current attachment into PNG page images. The table resolves each
 * signature's role against the workflow actions to get translated names and input kinds, and asks
 * SignatureValidationCache for validity. Times are shown in a fixed Berlin zone.
 */
package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.getForLocale
import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.Signature
import de.qualelin.docsrv.model.WorkflowInputKind
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.sessionLanguage
import de.qualelin.docsrv.pdfPageImages
import de.qualelin.docsrv.ui.active
import de.qualelin.docsrv.ui.document.components.DocumentViewActiveItem
import de.qualelin.docsrv.ui.modals.signDocumentModal
import de.qualelin.docsrv.ui.withStyle
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kweb.ElementCreator
import kweb.a
import kweb.button
import kweb.div
import kweb.h2
import kweb.img
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.span
import kweb.table
import kweb.tbody
import kweb.td
import kweb.th
import kweb.thead
import kweb.tr
import kweb.util.json
import org.litote.kmongo.findOneById

/** Date and time as the pages show them. */
internal val dateTimeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.of("Europe/Berlin"))

/**
 * Also used by the sign request page; it shows a single negative message and nothing else.
 */
internal fun ElementCreator<*>.notFound() = div(fomantic.ui.negative.message).i18nText("ui.document.notFound", "Dokument nicht gefunden")

/**
 * The page of one document at /d/{id}[/{hostname}][/view/{page}], shown without login (anonymous
 * signing exists). A [hostname] other than this instance's links to the document on that host;
 * an unknown [page] shows the preview.
 */
fun ElementCreator<*>.handleDocument(id: String, hostname: String?, page: String) {
    div(fomantic.ui.container.withStyle("padding:1em;")) {
        val doc = db().documents.findOneById(id)
        // No hostname, or the configured one, keeps the page local. Any other hostname renders
        // only a protocol-relative link to //host/d/id, so the current scheme is kept.
        if (hostname != null && hostname != db().currentConfig.hostname) {
            a(fomantic.ui.large.label, "//$hostname/d/$id", false).text(i18n("ui.document.otherHost", "Dokument auf %s öffnen").format(hostname))
            return@div
        }
        // The let turns the element into Unit, so the early return fits the block's type.
        if (doc == null) return@div notFound().let {}
        // The segment must equal an enum name exactly: "SIGNATURES" selects the table, while
        // "signatures" or any other text falls back to the preview.
        val active = DocumentViewActiveItem.values().find { it.name == page } ?: DocumentViewActiveItem.PREVIEW
        h2(fomantic.ui.header).text(doc.name ?: "")
        // The modal is built once per render of the page; the button only opens it.
        val modal = signDocumentModal(doc)
        button(fomantic.ui.primary.button).i18nText("ui.document.sign", "Signieren").on.click { modal.open() }
        div(fomantic.ui.secondary.pointing.menu) {
            DocumentViewActiveItem.values().forEach { item ->
                val label = if (item == DocumentViewActiveItem.PREVIEW) "Vorschau" else "Signaturen"
                // The link keeps the host segment when the URL had one, e.g.
                // /d/42/{hostname}/view/SIGNATURES, so switching views stays on the same route
                // form.
                a(fomantic.item.active(item == active), "/d/$id${hostname?.let { "/$it" } ?: ""}/view/$item").text(i18n("ui.document.view.$item", label))
            }
        }
        if (active == DocumentViewActiveItem.PREVIEW) documentPreview(doc) else signatureTable(doc)
    }
}

/** The pages of [doc]'s current attachment as images. */
internal fun ElementCreator<*>.documentPreview(doc: Document) {
    // Nothing is rendered when the document has no attachment id, the file is not stored or it has
    // no content.
    val pdf = doc.attachmentId?.let { db().files.findOneById(it) }?.base64Content ?: return
    // Each page comes as plain base64 PNG, so the data URL prefix is added here.
    pdfPageImages(pdf).forEach { img(mapOf("src" to "data:image/png;base64,$it".json, "class" to "ui bordered centered image".json)) }
}

private fun ElementCreator<*>.signatureTable(doc: Document) {
    // Null and empty lists both end in the message, which is why the !! below cannot fail.
    if (doc.signatures.isNullOrEmpty()) return div(fomantic.ui.message).i18nText("ui.document.noSignatures", "Noch keine Signaturen").let {}
    table(fomantic.ui.celled.table) {
        thead { tr { listOf("role" to "Rolle", "signer" to "Unterzeichner", "time" to "Zeit", "inputs" to "Eingaben", "valid" to "Gültigkeit")
            .forEach { (k, d) -> th().text(i18n("ui.document.signatures.$k", d)) } } }
        tbody { doc.signatures!!.forEach { sig ->
            val action = doc.workflow?.actions?.find { it.role == sig.role }
            tr {
                td().text(action?.roleTranslations.getForLocale(browser.sessionLanguage, sig.role) ?: "")
                td().text(sig.signerLabel ?: "")
                td().text(sig.signedAt?.let(dateTimeFormat::format) ?: "")
                // Each result's kind is looked up by input name in the action, so an input no
                // longer defined gets a null kind and is shown as plain text.
                td { sig.inputs?.forEach { r -> div { signatureInput(r, action?.inputs?.find { it.name == r.name }?.kind) } } }
                // Validity is cached per document, so re-rendering the table does not verify every
                // signature again.
                td { if (SignatureValidationCache.isValid(doc, sig)) span(fomantic.ui.green.label).i18nText("ui.document.signatures.isValid", "gültig")
                     else span(fomantic.ui.red.label).i18nText("ui.document.signatures.isInvalid", "ungültig") }
            }
        } }
    }
}

/** One input of a signature; a file input offers its stored file for download, drawn ones are in the PDF itself. */
private fun ElementCreator<*>.signatureInput(r: WorkflowInputResult, kind: WorkflowInputKind?) {
    span().text("${r.name}: ")
    // In the fallback branch a checked flag wins over the value, so checkbox inputs show ✓ or ✗
    // and other inputs their text.
    when (kind) {
        // The value holds a file id; a file missing from the store shows only the input's name.
        WorkflowInputKind.FileInput -> r.value?.let { db().files.findOneById(it) }?.let { f ->
            a(mapOf("download" to (f.name ?: "file").json), "data:${f.contentType};base64,${f.base64Content}", false).text(f.name ?: "")
        }
        // Drawn inputs render nothing beyond their name.
        WorkflowInputKind.Sign, WorkflowInputKind.SketchField -> {}
        else -> span().text(r.checked?.let { if (it) "✓" else "✗" } ?: r.value ?: "")
    }
}
