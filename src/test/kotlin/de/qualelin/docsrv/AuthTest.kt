/*
 * Browser tests of installing, logging in and registering, driven through Selenium and checked
 * against the MongoDB collections, plus a plain unit test of password hashing. The driver is
 * created lazily on first use and quit after every test; kotlin.test creates a new class instance
 * per test, so each test gets its own browser. The helpers wait for visible elements and exact
 * URLs rather than checking once.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.model.User
import de.qualelin.docsrv.model.checkPassword
import de.qualelin.docsrv.model.hashPassword
import de.qualelin.docsrv.model.mongoDb
import java.time.Duration
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import org.litote.kmongo.eq
import org.litote.kmongo.findOne
import org.openqa.selenium.By
import org.openqa.selenium.WebDriver
import org.openqa.selenium.WebElement
import org.openqa.selenium.support.ui.ExpectedConditions
import org.openqa.selenium.support.ui.WebDriverWait

class AuthTest {
    private val driver: WebDriver by lazy { TestEnv.newDriver() }

    @AfterTest
    fun quit() = driver.quit()

    private fun find(id: String): WebElement =
        WebDriverWait(driver, Duration.ofSeconds(10)).until(ExpectedConditions.visibilityOfElementLocated(By.id(id)))

    /**
     * Compares the whole URL, so the base URL plus the path must match exactly, not just as a
     * prefix.
     */
    private fun waitForPath(path: String) =
        WebDriverWait(driver, Duration.ofSeconds(10)).until(ExpectedConditions.urlToBe(TestEnv.baseUrl + path))

    /**
     * Clearing first lets a test retype a field, as the register test does with the mail address.
     */
    private fun type(id: String, text: String) = find(id).run { clear(); sendKeys(text) }

    /**
     * Searched inside the menu; finding it is how the tests tell that a user is logged in.
     */
    private fun logoutLink() = find("menu").findElement(By.cssSelector("a[href='/logout']"))

    private fun fillUser(mail: String) {
        type("user-firstName", "Erika")
        type("user-lastName", "Muster")
        type("user-mail", mail)
        type("user-password", "passwort1")
    }

    @Test
    fun `password hashes are salted and a wrong password is refused`() {
        val hash = hashPassword("geheim123")
        // Two hashes of the same password differ, so each hash carries its own salt.
        assertNotEquals(hash, hashPassword("geheim123"))
        assertTrue(checkPassword("geheim123", hash))
        assertFalse(checkPassword("geheim124", hash))
        // A stored value that is not a hash at all yields false instead of an exception.
        assertFalse(checkPassword("geheim123", "kaputt"))
    }

    @Test
    fun `install on an empty database lands logged in on documents, logout shows the login form`() {
        TestEnv.reset()
        driver.get(TestEnv.baseUrl + "/")
        waitForPath("/install")
        type("install-hostname", "docs.example.org")
        fillUser("Erika@Example.org")
        find("install-submit").click()
        waitForPath("/documents")
        assertEquals("docs.example.org", mongoDb.currentConfig.hostname)
        // The mail was typed with capitals but is found in lower case, so it is normalised before
        // it is stored.
        assertTrue(checkPassword("passwort1", mongoDb.users.findOne(User::mail eq "erika@example.org")!!.passwordHash!!))
        logoutLink().click()
        find("login-mail")
        waitForPath("/")
        // Once the instance is installed, the install path shows the login form instead of the
        // install form.
        driver.get(TestEnv.baseUrl + "/install")
        find("login-mail")
    }

    @Test
    fun `login refuses a wrong password, accepts the right one and survives a reload`() {
        TestEnv.reset()
        TestEnv.install(driver)
        driver.get(TestEnv.baseUrl + "/logout")
        type("login-mail", "admin@example.org")
        type("login-password", "falsch")
        find("login-submit").click()
        find("login-error")
        type("login-password", "geheim123")
        find("login-submit").click()
        logoutLink()
        driver.navigate().refresh()
        logoutLink()
        assertTrue(driver.findElements(By.id("login-mail")).isEmpty())
    }

    @Test
    fun `register refuses an empty field and a taken mail, then creates a logged-in user`() {
        TestEnv.reset()
        TestEnv.install(driver)
        driver.get(TestEnv.baseUrl + "/logout")
        find("login-mail")
        driver.get(TestEnv.baseUrl + "/register")
        // Every field but the mail is filled, so the empty mail alone triggers the missing-field
        // message.
        fillUser("")
        find("register-submit").click()
        find("user-missing")
        type("user-mail", "admin@example.org")
        find("register-submit").click()
        find("user-mail-taken")
        // Neither refused attempt stored anything: only the installing admin exists.
        assertEquals(1, mongoDb.users.countDocuments())
        type("user-mail", "erika@example.org")
        find("register-submit").click()
        waitForPath("/documents")
        logoutLink()
        assertEquals(2, mongoDb.users.countDocuments())
    }
}
