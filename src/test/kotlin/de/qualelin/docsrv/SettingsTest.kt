/*
 * Browser tests of the settings pages for keys and users. Each starts from a reset, installed
 * instance, and results are checked both in the tables and in MongoDB. The waits poll until a
 * lookup returns a value, so every step waits for the server's re-render before reading rows.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.User
import de.qualelin.docsrv.model.Workflow
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.hashPassword
import de.qualelin.docsrv.model.makeSignature
import de.qualelin.docsrv.model.mongoDb
import de.qualelin.docsrv.model.newId
import de.qualelin.docsrv.model.verifySignature
import de.qualelin.lib.toSha1HexString
import java.time.Duration
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.openqa.selenium.By
import org.openqa.selenium.WebDriver
import org.openqa.selenium.WebElement
import org.openqa.selenium.support.ui.WebDriverWait

class SettingsTest {
    private val driver: WebDriver by lazy { TestEnv.newDriver() }

    @AfterTest
    fun quit() = driver.quit()

    /**
     * Polls until the lookup is non-null; a timeout throws, so the non-null assertion only
     * restates the type.
     */
    private fun <T : Any> waitFor(what: () -> T?): T = WebDriverWait(driver, Duration.ofSeconds(10)).until { what() }!!

    private fun rows(tableId: String): List<WebElement> = driver.findElements(By.cssSelector("#$tableId tbody tr"))

    /**
     * Returns the rows only once there are exactly n, so intermediate counts keep waiting.
     */
    private fun waitForRows(tableId: String, n: Int) = waitFor { rows(tableId).takeIf { it.size == n } }

    @Test
    fun `generating twice lists two keys, deleting one leaves the one the sign form offers and it signs`() {
        TestEnv.reset()
        TestEnv.install(driver)
        driver.get(TestEnv.baseUrl + "/settings/keys")
        // Waiting after each click keeps the second generation from racing the first.
        repeat(2) { i ->
            driver.findElement(By.id("key-generate")).click()
            waitForRows("keys-table", i + 1)
        }
        waitForRows("keys-table", 2)[0].findElement(By.tagName("button")).click()
        // The remaining row shows the fingerprint, which must match the single stored key and the
        // SHA-1 of its public key.
        val fp = waitForRows("keys-table", 1)[0].text.trim()
        val key = mongoDb.keys.find().single()
        assertEquals(fp, key.publicKeyFp)
        assertEquals(toSha1HexString(key.publicKey!!), fp)

        val doc = Document("doc1", "Vertrag.pdf", attachmentId = "a1",
            workflow = Workflow("wf1", "Ablauf", listOf(WorkflowAction("Mieter"))))
        mongoDb.documents.insertOne(doc)
        driver.get(TestEnv.baseUrl + "/d/doc1")
        // The sign button, not the one in the modal.
        waitFor { driver.findElements(By.cssSelector(".container > button")).firstOrNull() }.click()
        val offered = waitFor { driver.findElements(By.cssSelector("#sign-key option")).takeIf { it.isNotEmpty() } }
        // Only the empty placeholder and the remaining key are offered; the deleted key is not.
        assertEquals(listOf("", fp), offered.map { it.getAttribute("value") })

        // Signing also works without inputs.
        val sig = doc.makeSignature(key, "Mieter", null, "Ada Admin")
        assertTrue(doc.verifySignature(sig, key))
    }

    @Test
    fun `users lists everyone, deletes a registered user who can no longer log in, not oneself`() {
        TestEnv.reset()
        // A second user is stored before the install, so two rows are listed.
        mongoDb.users.insertOne(User(newId(), "Erika", "Muster", "erika@example.org", hashPassword("passwort1")))
        TestEnv.install(driver)
        driver.get(TestEnv.baseUrl + "/settings/users")
        // Rows are keyed by the mail in their third cell.
        val byMail = waitForRows("users-table", 2).associateBy { it.findElements(By.tagName("td"))[2].text }
        // The logged-in admin's own row has no delete button.
        assertTrue(byMail.getValue("admin@example.org").findElements(By.tagName("button")).isEmpty())
        byMail.getValue("erika@example.org").findElement(By.tagName("button")).click()
        assertEquals("admin@example.org", waitForRows("users-table", 1)[0].findElements(By.tagName("td"))[2].text)
        assertEquals(1, mongoDb.users.countDocuments())

        driver.get(TestEnv.baseUrl + "/logout")
        waitFor { driver.findElements(By.id("login-mail")).firstOrNull() }.sendKeys("erika@example.org")
        driver.findElement(By.id("login-password")).sendKeys("passwort1")
        driver.findElement(By.id("login-submit")).click()
        // The deleted user's correct password now ends in the login error.
        waitFor { driver.findElements(By.id("login-error")).firstOrNull() }
    }
}
