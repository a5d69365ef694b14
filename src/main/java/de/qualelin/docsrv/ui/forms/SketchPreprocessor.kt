/*
 * Turns the signature pad's data URL into the sign file's fields. It sets the payload, the content
 * type, an id that is the SHA-1 hex of the base64 text, and a fixed file name.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.ui.SignaturePadData
import de.qualelin.lib.toSha1HexString
import de.qualelin.docsrv.logger
import kweb.state.KVar

internal class SketchPreprocessor(private val signFile: KVar<FileData>) : (SignaturePadData) -> Unit {
    override fun invoke(padData: SignaturePadData) {
        // Split a data URL ("data:<type>;base64,<data>") into content type and payload
        val base64ContentStripped = padData.base64Content.removePrefix("data:")
        val contentElements = base64ContentStripped.split(";base64,")
        val contentTypeFromCanvas = contentElements[0]
        // Example: "data:image/png;base64,AAAA" gives type "image/png" and payload "AAAA". Without
        // the ";base64," marker, split yields a single element and index 1 throws.
        val base64Content = contentElements[1]
        // The id is hashed from the base64 text, so identical sketches get identical ids.
        signFile.value._id = toSha1HexString(base64Content)
        signFile.value.base64Content = base64Content
        signFile.value.contentType = contentTypeFromCanvas
        signFile.value.name = "sketch.png"
        logger.info("Sketch pre-processed and ready for positioning")
    }
}
