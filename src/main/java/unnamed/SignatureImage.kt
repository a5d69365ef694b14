/*
 * Combines a drawn signature with an optional background picture, both passed as base64 PNG. The
 * background is stretched to the signature's size and painted first, so the signature lies on top.
 */
package unnamed

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO

/**
 * Draws the base64 PNG [signature] over [background] (base64 PNG, scaled to the signature's size)
 * and returns the result as base64 PNG. Without a background the signature is returned as is.
 */
fun mergeSignatureWithBackgroundImage(background: String?, signature: String): String {
    if (background == null) return signature
    fun read(b64: String) = ImageIO.read(Base64.getDecoder().decode(b64).inputStream())
    val sig = read(signature)
    // ARGB keeps transparency, so transparent parts of the signature let the background show
    // through.
    val merged = BufferedImage(sig.width, sig.height, BufferedImage.TYPE_INT_ARGB)
    merged.createGraphics().apply {
        setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        drawImage(read(background), 0, 0, sig.width, sig.height, null)
        drawImage(sig, 0, 0, null)
        // Releases the graphics context before the image is encoded.
        dispose()
    }
    val out = ByteArrayOutputStream()
    ImageIO.write(merged, "png", out)
    return Base64.getEncoder().encodeToString(out.toByteArray())
}
