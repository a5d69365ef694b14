package de.qualelin.docsrv

import de.qualelin.docsrv.model.AttachedTag
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.Signature
import de.qualelin.docsrv.model.Workflow
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.WorkflowActionPermissions
import de.qualelin.docsrv.model.makeSignature
import de.qualelin.docsrv.model.mongoDb
import de.qualelin.docsrv.model.newId
import de.qualelin.docsrv.ui.document.openRoles
import de.qualelin.lib.generateKeyPair
import de.qualelin.lib.toSha1HexString
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.litote.kmongo.save
import org.openqa.selenium.By
import org.openqa.selenium.Keys
import org.openqa.selenium.WebDriver
import org.openqa.selenium.support.ui.Select
import org.openqa.selenium.support.ui.WebDriverWait
import unnamed.SearchFilter

class DocumentsTest {
    private val day = ZonedDateTime.of(2024, 5, 1, 0, 0, 0, 0, ZoneOffset.UTC)
    private val red = AttachedTag("t1", "rot")
    private val doc = Document(name = "Vertrag Alpha", created = day.plusHours(5).toInstant(), tags = listOf(red, AttachedTag("t2", "blau")))

    @Test
    fun `filter matches text ignoring case, the half-open date range and every chosen tag`() {
        assertTrue(matchesSearchFilter(SearchFilter("alpha"), doc))
        assertFalse(matchesSearchFilter(SearchFilter("beta"), doc))
        assertTrue(matchesSearchFilter(SearchFilter("", fromDate = day, tillDate = day.plusDays(1)), doc))
        assertFalse(matchesSearchFilter(SearchFilter("", fromDate = day.plusHours(6)), doc))
        assertFalse(matchesSearchFilter(SearchFilter("", tillDate = day.plusHours(5)), doc))
        assertFalse(matchesSearchFilter(SearchFilter("", fromDate = day), doc.copy(created = null)))
        assertTrue(matchesSearchFilter(SearchFilter("", tags = listOf(red)), doc))
        assertFalse(matchesSearchFilter(SearchFilter("", tags = listOf(red, AttachedTag("t3", "grün"))), doc))
    }

    @Test
    fun `a role is open without a signature of it or below its maxSubmissions`() {
        val once = WorkflowAction(role = "Prüfer")
        val twice = WorkflowAction(role = "Zeuge", permissions = WorkflowActionPermissions(maxSubmissions = 2))
        val d = Document(workflow = Workflow(actions = listOf(once, twice)))
        assertEquals(listOf(once, twice), openRoles(d))
        d.signatures = listOf(Signature(role = "Prüfer"), Signature(role = "Zeuge"))
        assertEquals(listOf(twice), openRoles(d))
        d.signatures = d.signatures!! + Signature(role = "Zeuge")
        assertEquals(listOf(), openRoles(d))
    }

    private fun pdf(pages: Int, title: String) = PDDocument().use { d ->
        repeat(pages) { d.addPage(PDPage()) }
        d.documentInformation.title = title
        ByteArrayOutputStream().also { d.save(it) }.toByteArray()
    }

    private fun WebDriver.waitFor(check: () -> Boolean) = WebDriverWait(this, Duration.ofSeconds(15)).until { check() }
    private fun WebDriver.rows() = findElements(By.cssSelector("tbody tr")).map { it.text }
    private fun WebDriver.has(css: String) = findElements(By.cssSelector(css)).isNotEmpty()

    private fun browse(test: (WebDriver) -> Unit) {
        TestEnv.reset()
        val driver = TestEnv.newDriver()
        try { TestEnv.install(driver); test(driver) } finally { driver.quit() }
    }

    /** A stored two-page document with workflow roles "Prüfer" and "Zeuge". */
    private fun storedDoc(name: String): Document {
        val b64 = Base64.getEncoder().encodeToString(pdf(2, name))
        val id = toSha1HexString(b64)
        mongoDb.files.insertOne(FileData(id, "$name.pdf", b64, "application/pdf"))
        return Document(id, name, null, id, Instant.now(), Workflow(newId(), "WF", listOf(WorkflowAction("Prüfer"), WorkflowAction("Zeuge"))), listOf())
            .also { mongoDb.documents.insertOne(it) }
    }

    @Test
    fun `documents page uploads PDFs, filters by text and tag and refuses a text file`() = browse { d ->
        mongoDb.workflows.insertOne(Workflow(newId(), "Freigabe", listOf(WorkflowAction("Prüfer"))))
        d.navigate().refresh()
        fun upload(file: File) {
            d.findElement(By.cssSelector("input[type=file]")).sendKeys(file.absolutePath)
            Select(d.findElement(By.cssSelector("select"))).selectByVisibleText("Freigabe")
            d.findElement(By.xpath("//button[text()='Hochladen']")).click()
        }
        val dir = kotlin.io.path.createTempDirectory().toFile()
        listOf("alpha", "beta").forEachIndexed { i, n ->
            upload(File(dir, "$n.pdf").apply { writeBytes(pdf(1, n)) })
            d.waitFor { d.rows().size == i + 1 }
        }
        val alpha = mongoDb.documents.find().first { it.name == "alpha.pdf" }
        assertEquals(TestEnv.baseUrl + "/d/" + alpha._id, alpha.url)
        assertEquals("Freigabe", alpha.workflow?.name)
        d.findElement(By.cssSelector("input[placeholder=suche]")).sendKeys("ALP")
        d.waitFor { d.rows().size == 1 && d.rows()[0].startsWith("alpha.pdf") }
        d.findElement(By.cssSelector("input[placeholder=suche]")).sendKeys("X")
        d.waitFor { d.has(".ui.message") && d.rows().isEmpty() }
        // tag alpha, then filter by that tag with an empty search text
        d.findElement(By.cssSelector("input[placeholder=suche]")).sendKeys(Keys.BACK_SPACE.toString().repeat(4))
        d.waitFor { d.rows().size == 2 }
        val row = d.findElements(By.cssSelector("tbody tr")).first { it.text.startsWith("alpha") }
        row.findElement(By.cssSelector("input.add-tag")).sendKeys("wichtig")
        row.findElement(By.cssSelector("td button")).click()
        d.waitFor { d.rows().any { it.startsWith("alpha") && "wichtig" in it } }
        d.findElement(By.cssSelector("button .filter.icon")).click()
        d.findElement(By.cssSelector(".grid input.add-tag")).sendKeys("wichtig")
        d.findElement(By.cssSelector(".grid button")).click()
        d.waitFor { d.rows().size == 1 }
        upload(File(dir, "notiz.txt").apply { writeText("kein PDF") })
        d.waitFor { d.has(".negative.message") }
        assertEquals(2, mongoDb.documents.countDocuments())
    }

    @Test
    fun `document page shows pages, signatures, not found and a foreign host link`() = browse { d ->
        val doc = storedDoc("Vertrag")
        val key = generateKeyPair().also { mongoDb.keys.insertOne(it) }
        doc.signatures = listOf(doc.makeSignature(key, "Prüfer", listOf(), "Tester"))
        mongoDb.documents.save(doc)
        d.get("${TestEnv.baseUrl}/d/${doc._id}/view/NOPE")
        d.waitFor { d.findElements(By.cssSelector("img[src^='data:image/png']")).size == 2 }
        d.get("${TestEnv.baseUrl}/d/${doc._id}/localhost/view/SIGNATURES")
        d.waitFor { d.rows().any { "Tester" in it && "gültig" in it } }
        d.get("${TestEnv.baseUrl}/d/unknown")
        d.waitFor { "Dokument nicht gefunden" in d.findElement(By.tagName("body")).text }
        d.get("${TestEnv.baseUrl}/d/${doc._id}/other.example")
        d.waitFor { d.has("a[href='//other.example/d/${doc._id}']") }
    }

    @Test
    fun `sign requests list documents with an open role and show one`() = browse { d ->
        val open = storedDoc("Offen")
        storedDoc("Fertig").run { signatures = listOf(Signature("Prüfer"), Signature("Zeuge")); mongoDb.documents.save(this) }
        d.get("${TestEnv.baseUrl}/doc_sign_requests")
        d.waitFor { d.has("a[href='/doc_sign_requests/${open._id}']") }
        assertFalse("Fertig" in d.findElement(By.tagName("body")).text)
        d.findElement(By.cssSelector("a[href='/doc_sign_requests/${open._id}']")).click()
        d.waitFor { d.has("img[src^='data:image/png']") && d.has("h2") }
        assertEquals("Offen", d.findElement(By.tagName("h2")).text)
    }
}
