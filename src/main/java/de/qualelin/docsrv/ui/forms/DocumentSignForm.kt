/*
 * Wires the multi-step sign form into a modal. It owns the form's state, re-renders the step
 * chosen by the state KVar and reacts to two flags the modal raises. The shared KVars are created
 * once per form and passed to both the renderer and the submit handler, so values survive
 * switching steps. They hold the document, drawing, page image and attachment copy. Closing the
 * modal resets the drawing, page image and queued files, and a role change drops the drawing.
 * signDocumentSuspend stamps the blank image when nothing was drawn.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.Signature
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.pdfPageImages
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.ModalView
import de.qualelin.lib.model.PrivatePublicKeyPair
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kweb.DivElement
import kweb.ElementCreator
import kweb.div
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.render
import org.litote.kmongo.findOneById

/** The steps of the sign form. The modal goes GENERAL_DATA → INSERT_SIGN; SIGN shows the inputs alone. */
enum class DocumentSignState { GENERAL_DATA, SIGN, INSERT_SIGN }

/** Background work of the sign forms (pad wiring, stamping), apart from the page's event handling. */
val documentFormsScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

/** Place and size of the signature: fractions of the placement canvas, or points of the 594×840 page. */
data class ImagePositionOnCanvas(val x: Double, val y: Double, val sizeX: Double, val sizeY: Double)

/** Builds a part of a sign form and starts its background work. */
typealias FormElementCreator = (ElementCreator<out DivElement>) -> Job

/** A transparent 1×1 PNG: stamped for roles without a drawing, so only the footer shows. */
private const val NO_SIGNATURE_PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAAC0lEQVR4nGNgAAIAAAUAAXpeqz8AAAAASUVORK5CYII="

/** Runs [signDocument] with the same arguments. */
suspend fun signDocumentSuspend(
    creator: ElementCreator<*>,
    currentDoc: Document,
    currentFileObj: FileData,
    currentRole: WorkflowAction?,
    currentSignFile: FileData,
    signature: ImagePositionOnCanvas,
    addedSignature: Signature,
    onSignFunc: (Document, Signature) -> Unit,
    currentReloadAfterSign: Boolean
) = signDocument(
    creator, currentDoc, currentFileObj, currentRole,
    currentSignFile.takeIf { it.base64Content != null } ?: FileData(base64Content = NO_SIGNATURE_PNG),
    signature, addedSignature, onSignFunc, currentReloadAfterSign
)

/** The footer hint for an invalid form: how many checks failed. */
internal fun validationFooterHint(formCtrl: FormControl, creator: ElementCreator<*>) =
    i18n(creator, "ui.modals.signDocumentModal.validationFooterHint", "Bitte Pflichtfelder prüfen ({count} offen).")
        .replace("{count}", formCtrl.errors.value.count().toString())

/**
 * The sign form of [doc] inside [modal]: renders [DocumentSignFormRenderer] for [state], with the
 * stored document read anew and a fresh [FormControl] on each visit of GENERAL_DATA. Preselects
 * the first instance key, fills the page image for INSERT_SIGN, shows the hint when [submitFlag]
 * is raised on an invalid form and signs through [SignSubmitHandler] on [submitFinalFlag].
 */
fun ElementCreator<*>.documentSignForm(
    doc: Document,
    modal: ModalView,
    state: KVar<DocumentSignState>,
    submitFlag: KVar<Boolean>,
    submitFinalFlag: KVar<Boolean>,
    role: KVar<WorkflowAction?>,
    key: KVar<PrivatePublicKeyPair?>,
    footerValidationMessage: KVar<String?>,
    reloadAfterSign: Boolean,
    onSignFunc: (Document, Signature) -> Unit,
) {
    // Starts as the document passed in and is replaced by the stored copy on every render, so
    // signing works on the latest stored signatures.
    val document = KVar(doc)
    // A var, because entering GENERAL_DATA replaces it. The flag listeners read it when they fire,
    // so they always see the current control.
    var formCtrl = FormControl()
    val workflowResults = KVar<List<KVar<WorkflowInputResult>>?>(null)
    // Holds the last page image and the id of the attachment it came from. Null means it is not
    // yet built for this opening of the modal.
    val documentImageData = KVar<Pair<FileData, String>?>(null)
    val anonymousSignerName = KVar("")
    val fileObj = KVar(FileData())
    val signFile = KVar(FileData())
    // A plain list rather than a KVar. It is handed to the renderer and emptied when the modal
    // closes.
    val filesToAdd = ArrayList<FileData>()
    // The random suffix keeps the anonymous name input's id apart from that of another sign form
    // on the same page.
    val anonymousNameInputId = "anon-name-" + Random.nextInt(Int.MAX_VALUE)
    // Only an empty selection is filled, so a key the user picked is kept across openings.
    val preselectKey = { if (key.value == null) key.value = db().keys.find().firstOrNull() }
    preselectKey()
    // A drawing belongs to the role it was made for: a role change drops it, as the placement shows.
    role.addListener { _, _ -> signFile.value = FileData() }
    // Reopening the modal runs the preselection again, and closing discards everything tied to one
    // signing attempt.
    modal.isOpen.addListener { _, open ->
        if (open) preselectKey() else {
            signFile.value = FileData()
            documentImageData.value = null
            filesToAdd.clear()
        }
    }
    // Inside a Fomantic form, so fields are laid out and marked fields show as errors.
    div(fomantic.ui.form).new { render(state) { s ->
        document.value = doc._id?.let { db().documents.findOneById(it) } ?: doc
        // Each visit to the first step starts with an empty control, so checks from earlier
        // renders do not linger.
        if (s == DocumentSignState.GENERAL_DATA) formCtrl = FormControl()
        // The null check renders the PDF page only once per opening; returning to INSERT_SIGN
        // reuses the image.
        if (s == DocumentSignState.INSERT_SIGN && documentImageData.value == null) {
            val attachment = document.value.attachmentId?.let { db().files.findOneById(it) }
            attachment?.let { fileObj.value = it.copy() }
            // Only the last page is rendered; lastOrNull covers an attachment that yields no page.
            documentImageData.value = attachment?.base64Content?.let { pdfPageImages(it, lastOnly = true).lastOrNull() }
                ?.let { FileData(null, "page.png", it, "image/png") to attachment._id!! }
        }
        // The renderer is rebuilt on every render, so it gets the current control and the document
        // just read.
        DocumentSignFormRenderer(
            document.value, key, formCtrl, role, workflowResults, documentImageData,
            anonymousSignerName, fileObj, filesToAdd, signFile, anonymousNameInputId
        )(this, s)
    } }
    // The flag acts as a trigger: it is set back to false after the check, so the next raise fires
    // again. A null footer message means the form is valid.
    submitFlag.addListener { _, raised ->
        if (raised) {
            footerValidationMessage.value = if (formCtrl.isValid()) null else validationFooterHint(formCtrl, this)
            DocumentSignFormHelper.updateRequiredFieldHighlighting(formCtrl, this, anonymousSignerName, anonymousNameInputId)
            submitFlag.value = false
        }
    }
    // Each change goes to a new SignSubmitHandler with the old and new value. It receives the
    // KVars rather than their values, so it reads the state as it is when the flag changes.
    submitFinalFlag.addListener { old, new ->
        SignSubmitHandler(
            formCtrl, footerValidationMessage, this, submitFinalFlag, anonymousSignerName, anonymousNameInputId,
            document, key, role, workflowResults, signFile, fileObj, reloadAfterSign, modal, onSignFunc
        )(old, new)
    }
}
