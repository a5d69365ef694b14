/*
 * Unit tests of signature creation and verification, of stamping a signature image and text into a
 * PDF, and of the receipt mail sent through an in-memory GreenMail SMTP server.
 */
package de.qualelin.docsrv

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.GreenMailUtil
import com.icegreen.greenmail.util.ServerSetupTest
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.OutboundMail
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.model.makeSignature
import de.qualelin.docsrv.model.verifySignature
import de.qualelin.lib.generateKeyPair
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.Locale
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.text.PDFTextStripper
import unnamed.documentWasSignedMail

class PdfSigningTest {
    private val b64 = Base64.getEncoder()

    @Test
    fun signatureVerifiesOnlyUnchangedAndWithItsKey() {
        val key = generateKeyPair()
        assertEquals(key.publicKeyFp, key._id)
        val doc = Document("d1", attachmentId = "a1")
        // The null input result is dropped from the stored inputs.
        val sig = doc.makeSignature(key, "Mieter", listOf(WorkflowInputResult("name", "Ada"), null), "Ada L")
        assertEquals(listOf(WorkflowInputResult("name", "Ada")), sig.inputs)
        assertTrue(doc.verifySignature(sig, key))
        // Changing the signer label, an input, the document id or the key each breaks
        // verification, and a missing key fails too.
        assertFalse(doc.verifySignature(sig.copy(signerLabel = "Eve"), key))
        assertFalse(doc.verifySignature(sig.copy(inputs = listOf(WorkflowInputResult("name", "Eve"))), key))
        assertFalse(doc.copy(_id = "d2").verifySignature(sig, key))
        assertFalse(doc.verifySignature(sig, generateKeyPair()))
        assertFalse(doc.verifySignature(sig, null))
    }

    @Test
    fun stampsOnLastPageScaledFromTopLeft() {
        // The last page is half the layout size, so every coordinate is halved.
        val pdf = PDDocument().use { d ->
            d.addPage(PDPage(PDRectangle.A4)); d.addPage(PDPage(PDRectangle(297f, 420f)))
            b64.encodeToString(ByteArrayOutputStream().also { d.save(it) }.toByteArray())
        }
        val black = BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB)
        val png = b64.encodeToString(ByteArrayOutputStream().also { ImageIO.write(black, "png", it) }.toByteArray())
        // Position 100, 200 and size 50 by 20 halve to a 25 by 10 image placed at x 50 and y 100,
        // so it covers pixels 50 to 75 across and 100 to 110 down.
        val out = Base64.getDecoder().decode(insertSignatureIntoPDF(pdf, png, 100.0, 200.0, 50.0, 20.0, "Mieter   2024-01-01 10:00"))
        Loader.loadPDF(out).use { d ->
            assertEquals(2, d.numberOfPages)
            val page = PDFRenderer(d).renderImageWithDPI(1, 72f) // one pixel per point
            // Infix and binds tighter than <, so the masked 24-bit colour is compared; for greys,
            // that means darker than mid grey.
            fun dark(x: Int, y: Int) = page.getRGB(x, y) and 0xffffff < 0x808080
            assertTrue(dark(51, 101) && dark(74, 109))
            // Points just outside each edge stay light: left, right, above and below the stamp.
            assertFalse(dark(48, 105) || dark(77, 105) || dark(60, 98) || dark(60, 125))
            assertTrue(PDFTextStripper().apply { startPage = 2 }.getText(d).contains("Mieter   2024-01-01 10:00"))
            // The text lands on the last page only; the first page has no text.
            assertEquals("", PDFTextStripper().apply { endPage = 1 }.getText(d).trim())
            // Page images are produced for both pages of the stamped PDF.
            assertEquals(2, pdfPageImages(b64.encodeToString(out)).size)
        }
    }

    @Test
    fun receiptMailIsEnglishOrElseGerman() {
        val green = GreenMail(ServerSetupTest.SMTP.dynamicPort()).apply { start() }
        try {
            val conf = OutboundMail("localhost", green.smtp.port, null, null, "docsrv@example.org")
            // French is not a mail language and falls back to German; the British locale is
            // reduced to English.
            assertTrue(documentWasSignedMail(conf, "a@example.org", "http://h/d/1", Locale.FRENCH))
            assertTrue(documentWasSignedMail(conf, "b@example.org", "http://h/d/2", Locale.UK))
            // Messages arrive in sending order, so the first one is the German mail.
            val (de, en) = green.receivedMessages.toList()
            assertEquals("Ein Dokument wurde unterschrieben", de.subject)
            assertTrue(GreenMailUtil.getBody(de).contains("http://h/d/1"))
            assertEquals("A document was signed", en.subject)
            assertTrue(GreenMailUtil.getBody(en).contains("http://h/d/2"))
        } finally {
            green.stop()
        }
        // A failing send is reported as false rather than thrown.
        assertFalse(documentWasSignedMail(OutboundMail("localhost", 1, null, null, "x@example.org"), "a@example.org", "u", Locale.GERMAN))
    }
}
