/*
 * Browser tests of the signing modal and of which roles may sign. Each test seeds a one-page
 * document with a three-role workflow and one key. It then drives the modal: choosing a role,
 * drawing on the pad, stepping on with next and placing the signature, after which the page
 * reloads. Results are checked in MongoDB, in the stamped PDF, in mails caught by GreenMail and,
 * for the QR scanner, in camera tracks recorded by injected script. The last test checks role
 * selection and receipt address rules without a browser.
 */
package de.qualelin.docsrv

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.GreenMailUtil
import com.icegreen.greenmail.util.ServerSetupTest
import de.qualelin.docsrv.model.*
import de.qualelin.docsrv.model.WorkflowInputKind.*
import de.qualelin.docsrv.ui.forms.SignableRoles
import de.qualelin.docsrv.ui.forms.isValidReceiptMail
import de.qualelin.lib.generateKeyPair
import de.qualelin.lib.toSha1HexString
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.Base64
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.litote.kmongo.findOneById
import org.litote.kmongo.save
import org.openqa.selenium.By
import org.openqa.selenium.JavascriptExecutor
import org.openqa.selenium.interactions.Actions
import org.openqa.selenium.interactions.WheelInput
import org.openqa.selenium.support.ui.ExpectedConditions.stalenessOf
import org.openqa.selenium.support.ui.Select
import org.openqa.selenium.support.ui.WebDriverWait

class SignDocumentTest {
    /**
     * Must be set before the driver is first used, since the lazy driver reads it only once; the
     * QR test sets it before seeding.
     */
    private var driverArgs = arrayOf<String>()
    private val driver by lazy { TestEnv.newDriver(*driverArgs) }
    private val wait by lazy { WebDriverWait(driver, Duration.ofSeconds(15)) }

    @AfterTest
    fun quit() = driver.quit()

    /** A document whose workflow has "Mieter" (text, receipt mail, hyperlink, pad), "Gast" (pad, anonymous, once) and "Zeuge" (nothing); one key. */
    private fun seed(): String {
        TestEnv.reset()
        // The anonymous test never installs, so this configuration is the one it runs with.
        mongoDb.currentConfig = Configuration(hostname = "localhost")
        mongoDb.keys.insertOne(generateKeyPair())
        val pdf = Base64.getEncoder().encodeToString(PDDocument().use { d ->
            d.addPage(PDPage()); ByteArrayOutputStream().also { d.save(it) }.toByteArray()
        })
        // The file id is the SHA-1 of the base64 PDF and also serves as the document id and the
        // attachment id.
        val id = pdf.toSha1HexString()
        mongoDb.files.insertOne(FileData(id, "v.pdf", pdf, "application/pdf"))
        val pad = WorkflowInput("Unterschrift", kind = Sign)
        val wf = Workflow("w", "W", listOf(
            WorkflowAction("Mieter", inputs = listOf(WorkflowInput("Name", kind = TextInput), WorkflowInput("Empfang", kind = ReceiptMail), WorkflowInput("Link", kind = Hyperlink), pad)),
            WorkflowAction("Gast", inputs = listOf(pad), permissions = WorkflowActionPermissions(true, 1)),
            WorkflowAction("Zeuge"),
        ))
        // The document URL is the base URL plus /d/ and the id, which is the link the receipt mail
        // must carry.
        mongoDb.documents.insertOne(Document(id, "v.pdf", "${TestEnv.baseUrl}/d/$id", id, workflow = wf))
        return id
    }

    private fun css(s: String) = driver.findElement(By.cssSelector(s))
    /**
     * "Weiter" on the first step, "Signieren" on the last (the browser may get English texts), clicked as a user does in a
     * window lower than the dialog: after scrolling with the mouse wheel, the button must lie inside the window.
     */
    private fun next() {
        // Looked up before scrolling, so the same element is both measured and clicked.
        val button = css(".ui.modal .actions button.primary")
        // A 5000 px wheel scroll starting near the viewport's top left corner.
        Actions(driver).scrollFromOrigin(WheelInput.ScrollOrigin.fromViewport(10, 10), 0, 5000).perform()
        // The click happens only once the button's box lies wholly within the window's height.
        wait.until { (driver as JavascriptExecutor).executeScript("var r = arguments[0].getBoundingClientRect(); return r.top >= 0 && r.bottom <= window.innerHeight", button) == true }
        button.click()
    }

    /** Opens the modal, picks [role] and [draw]s a stroke on the pad. */
    private fun startSigning(id: String, role: String) {
        driver.get("${TestEnv.baseUrl}/d/$id")
        css(".container > button.primary").click()
        // Waits until the role select exists in the opened modal.
        Select(wait.until { css("#sign-role") }).selectByVisibleText(role)
        draw()
    }

    private fun draw() {
        val pad = css(".ui.modal canvas")
        // The stroke starts 60 px left of the pad's centre, goes 40 right and 30 down, then 40
        // right and 30 up, and ends 20 px right of centre, drawing a V.
        Actions(driver).moveToElement(pad, -60, 0).clickAndHold().moveByOffset(40, 30).moveByOffset(40, -30).release().perform()
    }

    /** Places the signature where the script put it and signs; the page reloads. */
    private fun placeAndSign() {
        // Waits until the page's canvas0815 object exists and reports a QR code width above zero
        // before placing.
        wait.until { (driver as JavascriptExecutor).executeScript("return window.canvas0815 && canvas0815.getQrCodeSize().x > 0") == true }
        // The body is taken before the click, so its going stale proves that the page reloaded.
        val page = css("body")
        next()
        wait.until(stalenessOf(page))
    }

    @Test
    fun `a logged-in signer signs, the page reloads, the signature is listed valid and the receipt mails arrive`() {
        val green = GreenMail(ServerSetupTest.SMTP.dynamicPort()).apply { start() }
        try {
            val id = seed()
            // An earlier signer entered a padded address and asked for German mails.
            mongoDb.documents.save(mongoDb.documents.findOneById(id)!!.copy(
                signatures = listOf(Signature("Mieter", inputs = listOf(WorkflowInputResult("Empfang", " p@example.org ")))),
                receiptMailSubscriptions = listOf(ReceiptMailSubscription("p@example.org", "de"))))
            // Installing logs the admin in. The mail server is configured afterwards, as a copy of
            // the current configuration, so what install stored stays.
            TestEnv.install(driver)
            mongoDb.currentConfig = mongoDb.currentConfig.copy(outboundMail = OutboundMail("localhost", green.smtp.port, null, null, "d@example.org"))
            startSigning(id, "Mieter")
            // An unfinished address left behind by a role change holds nothing back.
            css(".ui.modal input[type=email]").sendKeys("max@firma")
            Select(css("#sign-role")).selectByVisibleText("Gast")
            // The guest role has no receipt mail input, so the field must disappear before
            // switching back.
            wait.until { (driver as JavascriptExecutor).executeScript("return !document.querySelector('.ui.modal input[type=email]')") == true }
            Select(css("#sign-role")).selectByVisibleText("Mieter")
            // Looks the field up again: switching back must restore it.
            css(".ui.modal input[type=email]")
            draw()
            css(".ui.modal input[type=text]").sendKeys("Ada Lovelace")
            css(".ui.modal input[type=email]").sendKeys("q@example.org")
            next()
            placeAndSign()
            // Two mails are expected: one to the new address and one to the earlier subscriber.
            assertTrue(green.waitForIncomingEmail(10000, 2))
            val mails = green.receivedMessages.associateBy { it.allRecipients.single().toString() }
            assertTrue(GreenMailUtil.getBody(mails["q@example.org"]).contains("${TestEnv.baseUrl}/d/$id"))
            // The browser asks for English; the earlier signer's remembered language still wins.
            assertEquals("A document was signed", mails["q@example.org"]!!.subject)
            assertEquals("Ein Dokument wurde unterschrieben", mails["p@example.org"]?.subject)
            driver.get("${TestEnv.baseUrl}/d/$id/view/SIGNATURES")
            // The row is found by the logged-in admin's label; its green label marks a valid
            // signature.
            val row = driver.findElements(By.cssSelector("tbody tr")).first { "Ada Admin" in it.text }
            listOf("Mieter", "Ada Admin", "Name: Ada Lovelace", "Empfang: q@example.org").forEach { assertTrue(it in row.text, row.text) }
            row.findElement(By.cssSelector(".green.label"))
            // A drawing made before switching to a role without a pad is not stamped: only the first signing's image is.
            startSigning(id, "Mieter")
            // The witness role has no inputs, so nothing needs filling before next.
            Select(css("#sign-role")).selectByVisibleText("Zeuge")
            next()
            placeAndSign()
            val pdf = mongoDb.files.findOneById(mongoDb.documents.findOneById(id)!!.attachmentId!!)!!.base64Content
            Loader.loadPDF(Base64.getDecoder().decode(pdf)).use { d ->
                val res = d.getPage(0).resources
                // Counts image objects wider than one pixel on the page; exactly one means only
                // the first signing's drawing was stamped.
                assertEquals(1, res.xObjectNames.count { (res.getXObject(it) as PDImageXObject).width > 1 })
            }
        } finally {
            green.stop()
        }
    }

    @Test
    fun `the QR button of a hyperlink input opens the scanner overlay, which tells when no camera is there`() {
        val id = seed()
        TestEnv.install(driver)
        startSigning(id, "Mieter")
        // Without camera flags the browser has no camera, so the overlay, whose id ends in -ov,
        // must say so.
        css(".ui.modal .action.input button").click()
        wait.until { "Kamera" in css("div[id$='-ov']").text }
    }

    @Test
    fun `a scanned QR code lands in the hyperlink field, and the camera stops on a decode and on a close during start`() {
        val url = "https://example.org/vertrag/42"
        // A 640x480 Y4M frame with the code in its middle, for Chromium's stand-in camera.
        val code = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 300, 300)
        // 640 minus 300 leaves 340, and half of that is 170; 480 minus 300 leaves 180, and half of
        // that is 90; so the code sits centred. coerceIn repeats the code's edge for pixels
        // outside it. Luma is 0 for a dark module and 255 (byte -1) otherwise.
        val luma = ByteArray(640 * 480) { i -> if (code[(i % 640 - 170).coerceIn(0, 299), (i / 640 - 90).coerceIn(0, 299)]) 0 else -1 }
        val video = File.createTempFile("qrcode", ".y4m").apply {
            // One frame follows the header: 640 x 480 luma bytes, then the two quarter-size colour
            // planes of 4:2:0, half as many bytes again.
            deleteOnExit(); writeBytes("YUV4MPEG2 W640 H480 F10:1 Ip A1:1 C420jpeg\nFRAME\n".toByteArray() + luma + ByteArray(640 * 480 / 2) { -128 })
        }
        driverArgs = arrayOf("--use-fake-ui-for-media-stream", "--use-fake-device-for-media-stream", "--use-file-for-fake-video-capture=$video")
        val id = seed()
        TestEnv.install(driver)
        startSigning(id, "Mieter")
        // Records every camera track; the fourth request (the second scan's own start) is answered late.
        val js = driver as JavascriptExecutor
        js.executeScript("""var gum = navigator.mediaDevices.getUserMedia.bind(navigator.mediaDevices); window.tracks = []; window.calls = 0;
            navigator.mediaDevices.getUserMedia = function(c) { var late = ++calls == 4;
              return new Promise(function(r) { setTimeout(r, late ? 2000 : 0); }).then(function() { return gum(c); })
                .then(function(s) { tracks.push.apply(tracks, s.getTracks()); return s; }); };""")
        // True when exactly the given number of tracks were recorded and all of them have ended.
        val stopped = "return tracks.length == arguments[0] && tracks.every(function(t) { return t.readyState == 'ended'; })"
        css(".ui.modal .action.input button").click()
        wait.until { css(".ui.modal .action.input input").getAttribute("value") == url }
        // A decoded code closes the overlay and stops both tracks of the first scan.
        assertTrue(driver.findElements(By.cssSelector("div[id$='-ov']")).isEmpty())
        wait.until { js.executeScript(stopped, 2) == true }
        css(".ui.modal .action.input button").click()
        // The second scan's delayed start is pending here, so closing now hits a start still in
        // progress; its late track must end as well.
        wait.until { js.executeScript("return calls") == 4L }
        css("div[id$='-ov'] button").click()
        wait.until { js.executeScript(stopped, 4) == true }
    }

    @Test
    fun `an anonymous signer is held without a name, signs with one, and the role is used up`() {
        val id = seed()
        // No install runs, so nobody is logged in, and only the anonymous role is offered besides
        // the empty choice.
        startSigning(id, "Gast")
        assertEquals(listOf("", "Gast"), Select(css("#sign-role")).options.map { it.getAttribute("value") })
        next()
        // Next is held back: the anonymous name field stays marked as an error.
        wait.until { "(1 " in css(".ui.modal .actions").text }
        assertEquals(true, (driver as JavascriptExecutor).executeScript("return !!document.querySelector(\"input[id^='anon-name']\").closest('.field.error')"))
        css("input[id^='anon-name']").sendKeys("Gustav")
        next()
        placeAndSign()
        val label = mongoDb.documents.find().first()!!.signatures!!.single().signerLabel
        // The label's prefix follows the browser's language.
        assertTrue(label in listOf("ohne Login / Gustav", "without login / Gustav"), label)
        css(".container > button.primary").click()
        // The guest role allows one submission, so after this signing only the empty choice
        // remains.
        assertEquals(listOf(""), Select(css("#sign-role")).options.map { it.getAttribute("value") })
    }

    @Test
    fun `only signable roles are offered and receipt mails are blank or addresses`() {
        val doc = Document(workflow = Workflow(actions = listOf(
            WorkflowAction("offen"),
            WorkflowAction("anonym", permissions = WorkflowActionPermissions(true, 2)),
            WorkflowAction("hier", permissions = WorkflowActionPermissions(instancesThatAreAllowedToSign = listOf("h1"))),
        )), signatures = listOf(Signature("anonym")))
        // Builds the offered role list for a host and login state; anonymous signers see only the
        // roles that allow them.
        fun roles(host: String, anonymous: Boolean, d: Document = doc) = SignableRoles(host, anonymous)(d).map { it.role }
        // On h1 all three roles are open. On h2 the role limited to h1 drops out. Anonymously,
        // only the anonymous role remains. After its second signature that role is used up,
        // leaving only the open one on h2.
        assertEquals(listOf("offen", "anonym", "hier"), roles("h1", false))
        assertEquals(listOf("offen", "anonym"), roles("h2", false))
        assertEquals(listOf("anonym"), roles("h1", true))
        assertEquals(listOf("offen"), roles("h2", false, doc.copy(signatures = listOf(Signature("anonym"), Signature("anonym")))))
        // Blank, missing and padded addresses pass; text without @ and a domain without a dot
        // fail.
        assertTrue(isValidReceiptMail(null) && isValidReceiptMail(" ") && isValidReceiptMail(" a@b.de "))
        assertFalse(isValidReceiptMail("kaputt") || isValidReceiptMail("a@b"))
    }
}
