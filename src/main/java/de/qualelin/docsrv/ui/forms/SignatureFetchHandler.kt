/*
 * Turns the pad's data URL into the final signature file. It splits off the content type and
 * payload, merges the payload with the configured background only for logged-in users, and writes
 * the result into the shared signFile value.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.fromDataUrl
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.getAuthenticatedUser
import de.qualelin.docsrv.ui.SignaturePadData
import de.qualelin.lib.toSha1HexString
import kweb.DivElement
import kweb.ElementCreator
import de.qualelin.docsrv.logger
import kweb.state.KVar
import unnamed.mergeSignatureWithBackgroundImage

class SignatureFetchHandler(private val creator: ElementCreator<DivElement>, private val signFile: KVar<FileData>): (SignaturePadData) -> Unit {
    override fun invoke(padData: SignaturePadData) {
        val (contentType, data) = fromDataUrl(padData.base64Content)

        // Only logged-in users get the configured signature background
        val background: String? = if(getAuthenticatedUser(creator.browser) != null) {
            creator.db().currentConfig.design?.signatureBackground
        } else null

        val finalSignature = mergeSignatureWithBackgroundImage(background, data)

        // The id is the SHA-1 hex string of the merged content, so identical signatures get
        // identical ids. All four fields are set on the existing FileData object, not on a new
        // one.
        signFile.value._id = toSha1HexString(finalSignature)
        signFile.value.base64Content = finalSignature
        signFile.value.contentType = contentType
        signFile.value.name = "signature.png"
        logger.info("Fetched and pre-processed signature: ready for positioning")
    }
}
