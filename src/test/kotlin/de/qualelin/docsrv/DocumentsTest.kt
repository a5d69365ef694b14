/*
 * Shared helpers for the browser tests: a PDF builder, waits that tolerate re-rendering, row and
 * selector checks, and a fresh logged-in browser. They come with the documents list tests. The
 * search filter is checked directly against one document. Then the documents page is driven end to
 * end: uploading, filtering by text, date and tag, and refusing a non-PDF upload, each step
 * checked after the page re-renders.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.model.AttachedTag
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.Workflow
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.mongoDb
import de.qualelin.docsrv.model.newId
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.time.ZoneOffset
import java.time.ZonedDateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.openqa.selenium.By
import org.openqa.selenium.JavascriptExecutor
import org.openqa.selenium.StaleElementReferenceException
import org.openqa.selenium.WebDriver
import org.openqa.selenium.interactions.Actions
import org.openqa.selenium.support.ui.Select
import org.openqa.selenium.support.ui.WebDriverWait
import unnamed.SearchFilter

/** A PDF of [pages] empty pages. */
internal fun pdf(pages: Int) = PDDocument().use { d ->
    repeat(pages) { d.addPage(PDPage()) }
    // The document is saved into the stream inside use, before it is closed.
    ByteArrayOutputStream().also { d.save(it) }.toByteArray()
}

/** Waits for [check], retrying while re-rendering replaces the elements it reads. */
internal fun WebDriver.waitFor(check: () -> Boolean) =
    WebDriverWait(this, Duration.ofSeconds(15)).ignoring(StaleElementReferenceException::class.java).until { check() }
/**
 * Visible text of every body row, used both to count rows and to match a row by the file name it
 * starts with.
 */
internal fun WebDriver.rows() = findElements(By.cssSelector("tbody tr")).map { it.text }
internal fun WebDriver.has(css: String) = findElements(By.cssSelector(css)).isNotEmpty()

/** Runs [test] in a fresh browser, logged in to an emptied, installed instance. */
internal fun browse(test: (WebDriver) -> Unit) {
    TestEnv.reset()
    val driver = TestEnv.newDriver()
    // Install runs inside try, so the browser quits even when installing fails.
    try { TestEnv.install(driver); test(driver) } finally { driver.quit() }
}

class DocumentsTest {
    @Test
    fun `filter matches text ignoring case, the half-open date range and every chosen tag`() {
        val day = ZonedDateTime.of(2024, 5, 1, 0, 0, 0, 0, ZoneOffset.UTC)
        val red = AttachedTag("t1", "rot")
        val doc = Document(name = "Vertrag Alpha", created = day.plusHours(5).toInstant(), tags = listOf(red, AttachedTag("t2", "blau")))
        // The document is created five hours after the day starts. The whole day includes it, a
        // start one hour later excludes it, and an end at exactly five hours excludes it because
        // the end is exclusive. Without a creation time, any date bound fails. Every chosen tag
        // must be present, so the missing third tag rejects it.
        assertTrue(matchesSearchFilter(SearchFilter("alpha"), doc))
        assertFalse(matchesSearchFilter(SearchFilter("beta"), doc))
        assertTrue(matchesSearchFilter(SearchFilter("", fromDate = day, tillDate = day.plusDays(1)), doc))
        assertFalse(matchesSearchFilter(SearchFilter("", fromDate = day.plusHours(6)), doc))
        assertFalse(matchesSearchFilter(SearchFilter("", tillDate = day.plusHours(5)), doc))
        assertFalse(matchesSearchFilter(SearchFilter("", fromDate = day), doc.copy(created = null)))
        assertTrue(matchesSearchFilter(SearchFilter("", tags = listOf(red)), doc))
        assertFalse(matchesSearchFilter(SearchFilter("", tags = listOf(red, AttachedTag("t3", "grün"))), doc))
    }

    /** Sets an input's value at once and fires its input event, as Kweb listens to it. */
    private fun WebDriver.enter(css: String, value: String) = (this as JavascriptExecutor).executeScript(
        "arguments[0].value = arguments[1]; arguments[0].dispatchEvent(new Event('input'))", findElement(By.cssSelector(css)), value)

    @Test
    fun `documents page uploads PDFs, filters by text, date and tag and refuses a text file`() = browse { d ->
        mongoDb.workflows.insertOne(Workflow(newId(), "Freigabe", listOf(WorkflowAction("Prüfer"))))
        // Reloads so the workflow select is built with the workflow inserted after the page was
        // opened.
        d.navigate().refresh()
        fun upload(file: File) {
            d.findElement(By.cssSelector("input[type=file]")).sendKeys(file.absolutePath)
            Select(d.findElement(By.cssSelector("select"))).selectByVisibleText("Freigabe")
            d.findElement(By.cssSelector(".segment button.primary")).click()
        }
        val dir = kotlin.io.path.createTempDirectory().toFile()
        // The first file gets one page and the second gets two; waiting for the row count after
        // each upload keeps the uploads from overlapping.
        listOf("alpha", "beta").forEachIndexed { i, n ->
            upload(File(dir, "$n.pdf").apply { writeBytes(pdf(i + 1)) })
            d.waitFor { d.rows().size == i + 1 }
        }
        val alpha = mongoDb.documents.find().first { it.name == "alpha.pdf" }
        assertEquals(TestEnv.baseUrl + "/d/" + alpha._id, alpha.url)
        assertEquals(alpha._id, alpha.attachmentId)
        assertEquals("Freigabe", alpha.workflow?.name)
        // Upper-case input still finds the lower-case file name.
        d.enter(".fluid input", "ALP")
        d.waitFor { d.rows().size == 1 && d.rows()[0].startsWith("alpha.pdf") }
        d.enter(".fluid input", "")
        d.waitFor { d.rows().size == 2 }
        d.findElement(By.cssSelector("button .filter.icon")).click()
        // The first date field is the start and the one in the second column is the end. A range
        // long before the uploads leaves no row, and clearing the end shows both rows again.
        d.enter("input[type=date]", "2020-01-01")
        d.enter(".grid .column + .column input[type=date]", "2020-01-31")
        d.waitFor { d.rows().isEmpty() }
        d.enter(".grid .column + .column input[type=date]", "")
        d.waitFor { d.rows().size == 2 }
        val row = d.findElements(By.cssSelector("tbody tr")).first { it.text.startsWith("alpha") }
        row.findElement(By.cssSelector("input.add-tag")).sendKeys("wichtig")
        // Clicked near its edge, off the icon: the whole button adds.
        val plus = row.findElement(By.cssSelector("td button"))
        // The offset is measured from the button's centre: for a 40 px wide button it is 3 - 20 =
        // -17, which lands 3 px inside its left edge.
        Actions(d).moveToElement(plus, 3 - plus.size.width / 2, 0).click().perform()
        d.waitFor { d.rows().any { it.startsWith("alpha") && "wichtig" in it } }
        // The search text stays while tags are added and removed, and the toggle closes the panel again.
        d.enter(".fluid input", "beta")
        d.waitFor { d.rows().size == 1 }
        // The newline confirms the tag filter; the beta row has no tag, so the list stays empty
        // until the tag is deleted again.
        d.findElement(By.cssSelector(".grid input.add-tag")).sendKeys("wichtig\n")
        d.waitFor { d.rows().isEmpty() }
        d.findElement(By.cssSelector(".grid .label .delete")).click()
        d.waitFor { d.rows().size == 1 }
        d.findElement(By.cssSelector("button .filter.icon")).click()
        d.waitFor { !d.has("input[type=date]") }
        // Reads the live DOM value, which follows typing, rather than the attribute.
        assertEquals("beta", d.findElement(By.cssSelector(".fluid input")).getDomProperty("value"))
        d.enter(".fluid input", "")
        d.waitFor { d.rows().size == 2 }
        upload(File(dir, "notiz.txt").apply { writeText("kein PDF") })
        d.waitFor { d.has(".negative.message") }
        // The refused text file was not stored: only the two PDFs remain.
        assertEquals(2, mongoDb.documents.countDocuments())
    }
}
