/*
 * Prepares a signing form. It copies the stored attachment's fields into fileObj, installs a
 * submit action that only logs whether signFile has content, and returns a coroutine Job that
 * registers an end-of-drawing listener on the signature pad. Each finished drawing is fetched,
 * merged with an optional background and stored in signFile.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.getAuthenticatedUser
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.SignatureElement
import de.qualelin.lib.toSha1HexString
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kweb.DivElement
import kweb.ElementCreator
import de.qualelin.docsrv.logger
import kweb.state.KVar
import org.litote.kmongo.findOneById
import unnamed.mergeSignatureWithBackgroundImage

class SignFormBuilder(private val doc: Document, private val fileObj: KVar<FileData>, private val formCtrl: FormControl, private val signFile: KVar<FileData>, private val sigPad: SignatureElement): (ElementCreator<DivElement>) -> Job {
    override fun invoke(element: ElementCreator<DivElement>): Job {
        // Without an attachment id or stored file, fileObj keeps its current fields.
        val fd = doc.attachmentId?.let {element.db().files.findOneById(it)}
        if (fd != null) {
            fileObj.value._id = fd._id
            fileObj.value.name = fd.name
            fileObj.value.contentType = fd.contentType
            fileObj.value.base64Content = fd.base64Content
        }

        formCtrl.withSubmitAction {
            logger.info("Handling submit action. signFile ready? ${signFile.value.base64Content != null}")
        }

        return documentFormsScope.launch {
            // The listener is attached only after this 100 ms pause inside documentFormsScope.
            delay(100)

            sigPad.onEndDraw {
                logger.info("Finished drawing")
                sigPad.fetchContent {

                    // A data URL such as data:image/png;base64,AAAA splits into ct image/png and
                    // rawSig AAAA.
                    val parts = it.base64Content.removePrefix("data:").split(";base64,")
                    val ct = parts[0]
                    val rawSig = parts[1]

                    // Only authenticated browsers get the configured signature background; others
                    // pass null to the merge.
                    val design = if (element.browser.getAuthenticatedUser() != null) {
                        element.db().currentConfig.design?.signatureBackground
                    } else {
                        null
                    }

                    val sigBase64 = mergeSignatureWithBackgroundImage(design, rawSig)
                    // The id is the SHA-1 hex of the merged base64, so identical merged images
                    // share an id.
                    signFile.value._id = toSha1HexString(sigBase64)
                    signFile.value.base64Content = sigBase64
                    signFile.value.contentType = ct
                    signFile.value.name = "signature.png"

                    logger.info("Signature file pre-processed and ready for positioning")
                }
            }
        }
    }
}
