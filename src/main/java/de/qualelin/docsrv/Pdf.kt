/*
 * PDF helpers built on PDFBox that work on base64 strings. One stamps a signature image and a
 * footer onto the last page. One splits data URLs. One renders pages as PNG images. Each loads the
 * PDF from the decoded bytes and closes it with use, and results come back as base64 so callers
 * can store or send them as text.
 */
package de.qualelin.docsrv

import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.rendering.PDFRenderer

/** The page size the placement coordinates refer to (A4 in points, rounded). */
private const val LAYOUT_WIDTH = 594.0
private const val LAYOUT_HEIGHT = 840.0

/**
 * Stamps the PNG [sign] onto the last page of [pdf] (both base64) and writes [footer] in small
 * Helvetica under it. [x], [y], [sizeX], [sizeY] are points from the top-left corner of a
 * 594×840 page and are scaled to the real page's media box. Returns the new PDF as base64.
 */
fun insertSignatureIntoPDF(pdf: String, sign: String, x: Double, y: Double, sizeX: Double, sizeY: Double, footer: String): String =
    Loader.loadPDF(Base64.getDecoder().decode(pdf)).use { doc ->
        val page = doc.getPage(doc.numberOfPages - 1)
        val box = page.mediaBox
        // Scale factors from the layout page to the real page; for an A4 media box of
        // 595.28×841.89 points, sx ≈ 1.0022 and sy ≈ 1.0023.
        val sx = box.width / LAYOUT_WIDTH
        val sy = box.height / LAYOUT_HEIGHT
        // Example on a box with lower-left corner 0,0, height 840 and scale 1: x=100, y=700,
        // sizeY=50 give left 100 and bottom 840−750 = 90.
        val left = (box.lowerLeftX + x * sx).toFloat()
        // PDF y grows upwards: the image's lower edge is measured from the page's top.
        val bottom = (box.upperRightY - (y + sizeY) * sy).toFloat()
        val image = PDImageXObject.createFromByteArray(doc, Base64.getDecoder().decode(sign), "signature.png")
        val font = PDType1Font(Standard14Fonts.FontName.HELVETICA)
        // APPEND with compress and resetContext set draws after the page's own content in a fresh
        // graphics state, so transforms left by that content do not shift the stamp.
        PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true).use { cs ->
            cs.drawImage(image, left, bottom, (sizeX * sx).toFloat(), (sizeY * sy).toFloat())
            cs.beginText()
            cs.setFont(font, 6f)
            // The footer's baseline sits 7 points below the image's lower edge; this offset and
            // the 6-point size are in page points and are not scaled.
            cs.newLineAtOffset(left, bottom - 7f)
            // Characters Helvetica cannot encode are left out instead of failing the signing.
            cs.showText(footer.filter { c -> runCatching { font.encode(c.toString()) }.isSuccess })
            cs.endText()
        }
        // The document is saved into memory before use closes it.
        Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { doc.save(it) }.toByteArray())
    }

/** Splits a data URL like "data:image/png;base64,AAA" into ("image/png", "AAA"). */
fun fromDataUrl(url: String): Pair<String, String> =
    url.substringAfter("data:", "").substringBefore(',').substringBefore(';') to url.substringAfter(',')

/** Renders each page of the base64 PDF (only the last one with [lastOnly]) at 100 dpi, as base64 PNGs. */
fun pdfPageImages(base64Pdf: String, lastOnly: Boolean = false): List<String> =
    Loader.loadPDF(Base64.getDecoder().decode(base64Pdf)).use { doc ->
        val renderer = PDFRenderer(doc)
        ((if (lastOnly) (doc.numberOfPages - 1).coerceAtLeast(0) else 0) until doc.numberOfPages).map { i ->
            val out = ByteArrayOutputStream()
            // Pages are rendered at 100 dpi, about 827×1169 pixels for A4. With lastOnly the range
            // starts at the last index, coerced to 0, so a document with no pages gives an empty
            // list.
            ImageIO.write(renderer.renderImageWithDPI(i, 100f), "png", out)
            Base64.getEncoder().encodeToString(out.toByteArray())
        }
    }
