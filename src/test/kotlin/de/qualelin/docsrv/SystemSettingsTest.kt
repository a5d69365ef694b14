/*
 * Tests the system settings pages end to end in headless Chrome, and the workflow form helpers
 * directly on KVar state. Each browser test runs through browse, which empties the database,
 * installs and logs in the admin, then opens the page. Most checks poll mongoDb rather than the
 * page, so they pass only once the server has actually stored the expected values. One small
 * generated PNG is used both as the file to upload and, Base64-encoded, as the value expected in
 * storage. The last two tests build the helper classes with KVars, call them as functions and read
 * the KVars back.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.model.SignInputOptions
import de.qualelin.docsrv.model.Workflow
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.WorkflowActionPermissions
import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.model.WorkflowInputKind
import de.qualelin.docsrv.model.WorkflowInputOptions
import de.qualelin.docsrv.model.mongoDb
import de.qualelin.docsrv.ui.forms.system.AddWorkflowInput
import de.qualelin.docsrv.ui.forms.system.FilledTranslations
import de.qualelin.docsrv.ui.forms.system.MaxSubmissionsChange
import de.qualelin.docsrv.ui.forms.system.SaveInputEdit
import de.qualelin.docsrv.ui.forms.system.TranslationCopier
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kweb.state.KVar
import org.openqa.selenium.By
import org.openqa.selenium.StaleElementReferenceException
import org.openqa.selenium.WebDriver
import org.openqa.selenium.support.ui.Select
import org.openqa.selenium.support.ui.WebDriverWait

class SystemSettingsTest {
    /**
     * An 8×4 RGB image is written to a temp file when the class is instantiated, so file inputs
     * get a real PNG path.
     */
    private val png = File.createTempFile("background", ".png").apply { ImageIO.write(BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", this) }
    /**
     * Plain Base64 of the file bytes; design.signatureBackground is compared with it as is, while
     * the Sign input's background is compared with it after a data URL prefix.
     */
    private val pngBase64 = Base64.getEncoder().encodeToString(png.readBytes())

    /**
     * Order matters: reset must run before install, or it would wipe the admin and configuration
     * that install stores. The page is opened only after install has waited out the login, and the
     * driver is quit even when the test throws.
     */
    private fun browse(page: String, test: WebDriver.() -> Unit) {
        TestEnv.reset()
        val driver = TestEnv.newDriver()
        try { TestEnv.install(driver); driver.get(TestEnv.baseUrl + page); driver.test() } finally { driver.quit() }
    }

    /**
     * Polls check for up to 15 seconds, retrying when a re-render makes a found element stale; if
     * check never turns true, it throws a TimeoutException.
     */
    private fun WebDriver.waitFor(check: () -> Boolean) = WebDriverWait(this, Duration.ofSeconds(15)).ignoring(StaleElementReferenceException::class.java).until { check() }
    /**
     * Returns the nth match of a CSS selector; with fewer than nth+1 matches it throws
     * IndexOutOfBoundsException instead of waiting for more.
     */
    private fun WebDriver.css(css: String, nth: Int = 0) = findElements(By.cssSelector(css))[nth]

    @Test
    fun `design uploads and clears the signature background`() = browse("/settings/system/design") {
        // Sending a path to a file input is how Selenium chooses a file, and that starts the
        // upload without any dialog.
        findElement(By.id("design-upload")).sendKeys(png.absolutePath)
        waitFor { mongoDb.currentConfig.design?.signatureBackground == pngBase64 }
        findElement(By.id("design-clear")).click()
        waitFor { mongoDb.currentConfig.design?.signatureBackground == null }
    }

    @Test
    fun `mail settings are saved to the configuration`() = browse("/settings/system/mail") {
        // Each pair fills the field with id mail-<key>; for example, mail-port receives 2525.
        listOf("host" to "smtp.example.org", "port" to "2525", "user" to "u", "password" to "p", "from" to "docs@example.org")
            .forEach { (k, v) -> findElement(By.id("mail-$k")).sendKeys(v) }
        findElement(By.id("mail-save")).click()
        // The port is polled because it must be parsed to the Int 2525; once it matches, the other
        // four fields are compared together as one list.
        waitFor { mongoDb.currentConfig.outboundMail?.port == 2525 }
        assertEquals(listOf("smtp.example.org", "u", "p", "docs@example.org"),
            mongoDb.currentConfig.outboundMail!!.run { listOf(host, user, password, from) })
    }

    @Test
    fun `a workflow is created, reopened, edited inline, offered at upload and deleted`() = browse("/settings/system/workflows") {
        // Types the name and selects the kind by option value in the first table row; an unknown
        // value makes selectByValue throw.
        fun addInput(name: String, kind: String) {
            css("table > tr input[placeholder=Name]").sendKeys(name)
            Select(css("table > tr select")).selectByValue(kind)
        }
        findElement(By.id("workflow-new")).click()
        findElement(By.id("workflow-name")).sendKeys("Vertrag")
        findElement(By.id("workflow-role")).sendKeys("Kunde")
        addInput("Vorname", "TextInput")
        // Opens the translation row of the pending input; the second field of its first column
        // holds the English name, which is saved as mapOf("en" to "First name").
        css("table > tr td[colspan] a").click()
        css("table > tr td[colspan] .column:first-child input", 1).sendKeys("First name")
        css("table > tr i.plus.icon").click()
        waitFor { css("tbody").text.contains("Vorname") }
        addInput("Unterschrift", "Sign")
        // For a Sign input a file field appears, and its preview img shows that the image has been
        // read before the plus icon adds the input.
        css("table > tr input[type=file]").sendKeys(png.absolutePath)
        waitFor { findElements(By.cssSelector("table > tr img")).isNotEmpty() }
        css("table > tr i.plus.icon").click()
        waitFor { css("tbody").text.contains("Unterschrift") }
        // Adds a second action and waits until tab 2 is active, so the role and input below go to
        // that action.
        findElement(By.id("workflow-add-action")).click()
        waitFor { css(".top.attached a.active").text == "2" }
        findElement(By.id("workflow-role")).sendKeys("Verkäufer")
        addInput("Unterschrift", "Sign")
        css("table > tr i.plus.icon").click()
        waitFor { css("tbody").text.contains("Unterschrift") }
        // The checkbox and the empty-placeholder field become the second action's
        // WorkflowActionPermissions(true, 1) in the expected value below.
        css(".ui.checkbox input").click()
        css("input[placeholder='']").sendKeys("1")
        findElement(By.id("workflow-save")).click()
        waitFor { mongoDb.workflows.countDocuments() == 1L }
        val saved = mongoDb.workflows.find().first()!!
        // The same input is expected in both actions; the first action's copy differs only by its
        // background, stored as a data URL.
        val sign = WorkflowInput("Unterschrift", kind = WorkflowInputKind.Sign)
        assertEquals(listOf(
            WorkflowAction("Kunde", null, listOf(WorkflowInput("Vorname", mapOf("en" to "First name"), kind = WorkflowInputKind.TextInput),
                sign.copy(options = WorkflowInputOptions(SignInputOptions("data:image/png;base64,$pngBase64")))), WorkflowActionPermissions()),
            WorkflowAction("Verkäufer", null, listOf(sign), WorkflowActionPermissions(true, 1)),
        ), saved.actions)

        // Saving returns to the list, recognised by the new-workflow button, before the first
        // row's edit icon reopens the workflow.
        waitFor { findElements(By.id("workflow-new")).isNotEmpty() }
        css("i.edit.icon").click()
        waitFor { css("tbody").text.contains("Vorname") }
        // Inline edit of the first input: its name is cleared and retyped, and the check icon
        // writes it back before the workflow is saved.
        css("tbody i.edit.icon").click()
        css("tbody input[placeholder=Name]").run { clear(); sendKeys("Rufname") }
        css("tbody i.check.icon").click()
        waitFor { css("tbody").text.contains("Rufname") }
        findElement(By.id("workflow-save")).click()
        waitFor { mongoDb.workflows.find().first()!!.actions!![0].inputs!![0].name == "Rufname" }
        // Compares the whole document, so everything except inputs[0].name of action 0 must be
        // unchanged from the first save.
        assertEquals(saved.modifyWorkflowActionWithIndex(0) { a -> a.copy(inputs = a.inputs!!.mapIndexed { i, f -> if (i == 0) f.copy(name = "Rufname") else f }) },
            mongoDb.workflows.find().first())

        get(TestEnv.baseUrl + "/documents")
        // The documents page's first select must list the workflow by name, showing it is offered
        // at upload.
        waitFor { Select(css("select")).options.any { it.text == "Vertrag" } }
        get(TestEnv.baseUrl + "/settings/system/workflows")
        // Deleting from the list must leave the collection empty, which ends the test.
        css("i.trash.icon").click()
        waitFor { mongoDb.workflows.countDocuments() == 0L }
    }

    @Test
    fun `inputs are added to the active action and replaced at the edited index`() {
        // Action B is active (index 1), so both additions go to B and A's inputs stay null, as the
        // assertion expects.
        val workflow = KVar(Workflow("w", "W", listOf(WorkflowAction("A"), WorkflowAction("B"))))
        val active = KVar(1)
        // Each helper is built with the KVars and then called with the input, so x and y are
        // appended in that order.
        listOf("x", "y").forEach { AddWorkflowInput(workflow, active)(WorkflowInput(it)) }
        val editAt = KVar<Int?>(0)
        // With editAt set to 0, z replaces x at index 0 of the active action instead of being
        // appended, giving [z, y]; editAt is then cleared to null.
        SaveInputEdit(workflow, active, editAt)(WorkflowInput("z"))
        assertEquals(listOf(null, listOf("z", "y")), workflow.value.actions!!.map { a -> a.inputs?.map { it.name } })
        assertNull(editAt.value)
    }

    @Test
    fun `blank role translations are dropped, max submissions text becomes a number or null`() {
        // The German text is only a space, so it counts as blank and is dropped, leaving just en.
        val copier = TranslationCopier(FilledTranslations(mapOf("de" to KVar(" "), "en" to KVar("Customer"))))
        assertEquals(mapOf("en" to "Customer"), copier(WorkflowAction("Kunde")).roleTranslations)
        val permissions = WorkflowActionPermissions()
        // The assertions read the same permissions object that was passed in, so the change is
        // expected to set maxSubmissions on it in place for action 0.
        val change = MaxSubmissionsChange(KVar(Workflow(actions = listOf(WorkflowAction(permissions = permissions)))), KVar(0))
        // Called with the old and the new text; "3" parses to the number 3.
        change("", "3")
        assertEquals(3, permissions.maxSubmissions)
        // "drei" is not a number, so maxSubmissions becomes null rather than keeping 3.
        change("3", "drei")
        assertNull(permissions.maxSubmissions)
    }
}
