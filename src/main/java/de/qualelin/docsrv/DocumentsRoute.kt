/*
 * Builds the /documents page: an upload segment that stores a PDF with a chosen workflow, the
 * search filter, and a table of the stored documents that match it. The page keeps two KVars, a
 * change counter and the current filter. The outer render runs again on each counter bump and the
 * inner one on each filter change. Both read every document from the database and filter it in
 * memory with matchesSearchFilter. Uploads and tag edits only bump the counter, so the table is
 * rebuilt from the database and never patched in place.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.model.AttachedTag
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.Workflow
import de.qualelin.docsrv.model.authRequired
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.ui.FileUpload
import de.qualelin.docsrv.ui.document.dateTimeFormat
import de.qualelin.docsrv.ui.forms.system.addTagDropdown
import de.qualelin.docsrv.ui.tag
import de.qualelin.docsrv.ui.withStyle
import de.qualelin.lib.toSha1HexString
import java.time.Instant
import kweb.ElementCreator
import kweb.a
import kweb.button
import kweb.div
import kweb.fileInput
import kweb.option
import kweb.plugins.fomanticUI.fomantic
import kweb.select
import kweb.state.KVar
import kweb.state.render
import kweb.table
import kweb.tbody
import kweb.td
import kweb.th
import kweb.thead
import kweb.tr
import kweb.util.json
import org.litote.kmongo.save
import org.litote.kmongo.setValue
import org.litote.kmongo.updateOneById
import unnamed.SearchFilter
import unnamed.documentSearchFilterComponent

/**
 * The filter rule of /documents: the name contains the search text (ignoring case), `created`
 * lies within [fromDate, tillDate) as far as they are set, and the document carries every chosen tag.
 */
fun matchesSearchFilter(filter: SearchFilter, doc: Document): Boolean {
    // created is copied into a local val because doc.created is a mutable property, and the null
    // checks below could not smart-cast it.
    val created = doc.created
    // A null name counts as empty, so it matches only a blank search text. An unset date bound
    // becomes true through the elvis. A set bound rejects documents without a created time. The
    // lower bound is inclusive and the upper bound is exclusive, so a document created exactly at
    // tillDate is dropped. When no tags are chosen, all over the empty list is true.
    return (doc.name ?: "").contains(filter.searchString.trim(), ignoreCase = true) &&
        filter.fromDate?.let { created != null && !created.isBefore(it.toInstant()) } ?: true &&
        filter.tillDate?.let { created != null && created.isBefore(it.toInstant()) } ?: true &&
        filter.tags.orEmpty().all { t -> doc.tags.orEmpty().any { it._id == t._id } }
}

/** /documents (login needed): the upload, the search filter and the documents matching it. */
object DocumentsRoute : (ElementCreator<*>, Map<String, KVar<String>>) -> Unit by ( { c, _ -> c.authRequired { p ->
    p.div(fomantic.ui.container.withStyle("padding:1em;")) {
        // Starts with an empty search text, which every name contains.
        val filter = KVar(SearchFilter(""))
        // The counter's value has no meaning of its own; incrementing it only forces the outer
        // render to rebuild.
        val changes = KVar(0)
        documentUpload { changes.value++ }
        documentSearchFilterComponent { filter.value = it }
        // The filter render sits inside the change render, so a counter bump also rebuilds it with
        // the latest filter and reads the database again. Sorting is newest first; documents
        // without created sort last.
        render(changes) { render(filter) { f ->
            documentList(db().documents.find().filter { matchesSearchFilter(f, it) }.sortedByDescending { it.created }) { changes.value++ }
        } }
    }
} } )

/** A PDF and a workflow; refuses anything else with a message, calls [onUpload] once stored. */
private fun ElementCreator<*>.documentUpload(onUpload: () -> Unit) = div(fomantic.ui.segment) {
    // Holds the refusal text; an empty text means no message is shown.
    val message = KVar("")
    // Workflows are read once, when the segment is built, so the dropdown offers only the
    // workflows that existed then.
    val workflows = db().workflows.find().toList()
    val file = fileInput(attributes = mapOf("accept" to "application/pdf".json))
    // Set by the file-select event; the server sees the file only later through retrieveFile, so
    // this flag is the only sign that a file was chosen.
    var picked = false
    file.onFileSelect { picked = true }
    // The placeholder option's empty value matches no workflow with a non-empty _id, so leaving it
    // selected gives the noWorkflow message.
    val workflowId = select(fomantic.ui.dropdown) {
        option(mapOf("value" to "".json)).i18nText("ui.documents.chooseWorkflow", "Workflow wählen")
        workflows.forEach { w -> option(mapOf("value" to (w._id ?: "").json)).text(w.name ?: "") }
    }.value
    button(fomantic.ui.primary.button).i18nText("ui.documents.upload", "Hochladen").on.click {
        // The checks run in order: a missing file is reported before a missing workflow, and the
        // file is fetched from the browser only when both are present. storeUpload returns a
        // refusal or null; on null the message is cleared and onUpload fires, which refreshes the
        // list.
        val workflow = workflows.find { it._id == workflowId.value }
        when {
            !picked -> message.value = i18n("ui.documents.noFile", "Bitte eine PDF-Datei wählen")
            workflow == null -> message.value = i18n("ui.documents.noWorkflow", "Bitte einen Workflow wählen")
            else -> file.retrieveFile { up -> message.value = storeUpload(up, workflow) ?: "".also { onUpload() } }
        }
    }
    // Rendered on message, so a new refusal replaces the old one and an empty text removes it.
    render(message) { if (it.isNotEmpty()) div(fomantic.ui.negative.message).text(it) }
}

/** Stores an uploaded PDF and its Document (ids = the SHA-1 of its base64 content); returns a refusal or null. */
private fun ElementCreator<*>.storeUpload(up: FileUpload, workflow: Workflow): String? {
    // Keeps only the base64 payload after the data-URL header; without a ";base64," marker the
    // data is empty and fails the PDF check below.
    val data = up.base64Content.substringAfter(";base64,", "")
    // "JVBER" is the base64 form of "%PDF", with which every PDF file starts.
    if (!data.startsWith("JVBER")) return i18n("ui.documents.notPdf", "Nur PDF-Dateien können hochgeladen werden")
    // The id comes from the content. Uploading the same PDF again therefore yields the same id,
    // and save replaces both the file and the Document record, including its signatures and tags.
    val sha = toSha1HexString(data)
    db().files.save(FileData(sha, up.fileName, data, "application/pdf"))
    // The stored url is absolute, resolved against the URL the browser is on at upload time.
    val url = browser.gurl.value.resolve("/d/$sha").toString()
    // The workflow's fields are embedded in the document record as they are at upload. The
    // document starts with an empty signature list and no tags, and its attachmentId is the file's
    // hash.
    db().documents.save(Document(sha, up.fileName, url, sha, Instant.now(), workflow.copy(), listOf(), tags = listOf()))
    return null
}

/** The table of [docs]; tag changes are saved and reported to [onChange]. */
private fun ElementCreator<*>.documentList(docs: List<Document>, onChange: () -> Unit) {
    // An empty result shows a message instead of an empty table; .let {} turns the element into
    // Unit for the early return.
    if (docs.isEmpty()) return div(fomantic.ui.message).i18nText("ui.documents.empty", "Keine Dokumente").let {}
    table(fomantic.ui.celled.table) {
        thead { tr { listOf("name" to "Name", "date" to "Datum", "signatures" to "Signaturen", "tags" to "Tags")
            .forEach { (k, d) -> th().text(i18n("ui.documents.$k", d)) } } }
        tbody { docs.forEach { doc ->
            val tags = doc.tags.orEmpty()
            // Each row gets its own save, closed over that document's id. It replaces the whole
            // tag list and then bumps the counter, which rebuilds the table from the database.
            fun save(newTags: List<AttachedTag>) { db().documents.updateOneById(doc._id!!, setValue(Document::tags, newTags)); onChange() }
            tr {
                td { a(href = "/d/${doc._id}").text(doc.name ?: "") }
                td().text(doc.created?.let(dateTimeFormat::format) ?: "")
                td().text("${doc.signatures?.size ?: 0}")
                td {
                    // Removal matches by _id, so every attached entry with that id is dropped.
                    tags.forEach { t -> tag(t, deleteable = true) { save(tags.filter { it._id != t._id }) } }
                    // The dropdown receives the current tags; the chosen tag is appended as an
                    // AttachedTag holding its id and name.
                    addTagDropdown(tags) { save(tags + it.asAttachedTag()) }
                }
            }
        } }
    }
}
