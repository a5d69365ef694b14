/*
 * Opens the root page of an instance with emptied collections and checks that the browser lands on
 * /install within ten seconds and that the page shows input fields.
 */
package de.qualelin.docsrv

import java.time.Duration
import kotlin.test.Test
import kotlin.test.assertTrue
import org.openqa.selenium.By
import org.openqa.selenium.support.ui.WebDriverWait

class StartTest {
    @Test
    fun `a new instance sends the browser to the install form`() {
        TestEnv.reset()
        val driver = TestEnv.newDriver()
        try {
            driver.get(TestEnv.baseUrl + "/")
            WebDriverWait(driver, Duration.ofSeconds(10)).until { it.currentUrl!!.endsWith("/install") }
            assertTrue(driver.findElements(By.cssSelector("input")).isNotEmpty())
        } finally {
            // Quitting in finally stops Chrome even when the wait or the assertion fails.
            driver.quit()
        }
    }
}
