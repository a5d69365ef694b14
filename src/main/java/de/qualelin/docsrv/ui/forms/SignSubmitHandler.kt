/*
 * Reacts when the submit flag turns true. An invalid form gets a footer hint and field
 * highlighting. A valid form triggers a browser call that returns the QR code box as fractions of
 * the canvas. The callback scales those fractions to page points and builds the signer label. It
 * then makes the signature, captures the current state values, closes the modal and starts signing
 * in documentFormsScope. The flag is reset to false in both branches, so the next submit can set
 * it again.
 */
package de.qualelin.docsrv.ui.forms

import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson
import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.Signature
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.model.getAuthenticatedUser
import de.qualelin.docsrv.model.makeSignature
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.ModalView
import de.qualelin.lib.model.PrivatePublicKeyPair
import kotlin.random.Random
import kotlinx.coroutines.launch
import kweb.ElementCreator
import kweb.state.KVar

/**
 * Handles the final submit of the sign form: validates the form, reads the QR code position
 * from the browser canvas, creates the signature and signs the document in the background.
 */
internal class SignSubmitHandler(
    private val formCtrl: FormControl,
    private val footerValidationMessage: KVar<String?>,
    private val creator: ElementCreator<*>,
    private val submitFinalFlag: KVar<Boolean>,
    private val anonymousSignerName: KVar<String>,
    private val anonymousNameInputId: String,
    private val document: KVar<Document>,
    private val key: KVar<PrivatePublicKeyPair?>,
    private val role: KVar<WorkflowAction?>,
    private val workflowResults: KVar<List<KVar<WorkflowInputResult>>?>,
    private val signFile: KVar<FileData>,
    private val fileObj: KVar<FileData>,
    private val reloadAfterSign: Boolean,
    private val modal: ModalView,
    private val onSignFunc: (Document, Signature) -> Unit
) : (Boolean, Boolean) -> Unit {
    /**
     * Only a new value of true acts, and oldVal is never read.
     */
    override fun invoke(oldVal: Boolean, newVal: Boolean) {
        if (newVal) {
            if (!formCtrl.isValid()) {
                footerValidationMessage.value = validationFooterHint(formCtrl, creator)
                DocumentSignFormHelper.updateRequiredFieldHighlighting(formCtrl, creator, anonymousSignerName, anonymousNameInputId)
                // Resetting the flag lets the user submit again after fixing the fields.
                submitFinalFlag.value = false
                return
            }

            footerValidationMessage.value = null
            // Ask the browser for the QR code position and size, normalized to the canvas size.
            val theCallbackId = Random.Default.nextInt() // Identifies the reply to this call.
            val cmd = "return { " +
                    "x: window.canvas0815.getQrCodePosition().x / window.canvas0815.canvas.width, " +
                    "y: window.canvas0815.getQrCodePosition().y / window.canvas0815.canvas.height, " +
                    "sizeX: window.canvas0815.getQrCodeSize().x / window.canvas0815.canvas.width, " +
                    "sizeY: window.canvas0815.getQrCodeSize().y / window.canvas0815.canvas.height " +
                    "};"

            // The callback runs when the browser replies, so every KVar read inside it sees the
            // values from that moment, not from submit time.
            creator.browser.callJsFunctionWithCallback(cmd, theCallbackId, { inputData: Any ->
                val signatureNorm = Gson().fromJson<ImagePositionOnCanvas>(inputData.toString())
                val pdfWidth = 594 // A4 paper width in pt
                val pdfHeight = 840 // A4 paper height in pt
                // Example: x = 0.5 gives 0.5 × 594 = 297 pt, and sizeY = 0.1 gives 0.1 × 840 = 84
                // pt.
                val signaturePdfX = signatureNorm.x * pdfWidth
                val signaturePdfY = signatureNorm.y * pdfHeight
                val signaturePdfSizeX = signatureNorm.sizeX * pdfWidth
                val signaturePdfSizeY = signatureNorm.sizeY * pdfHeight
                // ImagePositionOnCanvas is reused here to carry absolute page points instead of
                // fractions.
                val signature = ImagePositionOnCanvas(signaturePdfX, signaturePdfY, signaturePdfSizeX, signaturePdfSizeY)
                val noAuthLabel = i18n(creator, "ui.modals.signDocumentModal.noAuthenticationMessage", "ohne Login")
                val signingUserLabel: String
                // Without a logged-in user, the label is the translated no-login text, followed by
                // " / name" when a name was typed. A name made only of spaces trims to empty and
                // yields the bare no-login text.
                if (creator.browser.getAuthenticatedUser() == null) {
                    val enteredName = anonymousSignerName.value.trim()
                    signingUserLabel = if (enteredName.isNotEmpty()) "$noAuthLabel / $enteredName" else noAuthLabel
                } else {
                    // Logged-in users are labelled with their first and last name joined by a
                    // space.
                    signingUserLabel = creator.browser.getAuthenticatedUser()?.firstName + " " + creator.browser.getAuthenticatedUser()?.lastName
                }
                // A key must be set by now, because !! throws otherwise. Workflow results are
                // unwrapped from their KVars into plain values.
                val newSignature = document.value.makeSignature(key.value!!, role.value?.role, workflowResults.value?.map { it.value }, signingUserLabel)
                // Values are captured before the modal closes and the coroutine starts, so the
                // background signing works on these snapshots.
                val refDocument = document.value.copy()
                val refRole = role.value
                val refSignFile = signFile.value
                val refFileObj = fileObj.value
                modal.close()
                documentFormsScope.launch { signDocumentSuspend(creator, refDocument, refFileObj, refRole, refSignFile, signature, newSignature, onSignFunc, reloadAfterSign) }
            })
            // This runs right after the call is sent and before the browser replies, so the flag
            // is already false when the callback fires.
            submitFinalFlag.value = false
        }
    }
}
