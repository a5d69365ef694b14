/*
 * Starts one server and one in-memory MongoDB the first time TestEnv is used, and gives tests a
 * database reset, browser drivers and a logged-in installation. Because the object's init runs
 * once per JVM, every test shares the same port, database and server. Data therefore outlives a
 * test, and each test has to call reset itself first. The driver's implicit wait applies to every
 * element lookup the tests make.
 */
package de.qualelin.docsrv

import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import de.qualelin.docsrv.model.Configuration
import de.qualelin.docsrv.model.Db
import de.qualelin.docsrv.model.User
import de.qualelin.docsrv.model.hashPassword
import de.qualelin.docsrv.model.mongoDb
import de.qualelin.docsrv.model.newId
import java.net.ServerSocket
import java.time.Duration
import org.bson.Document
import org.openqa.selenium.By
import org.openqa.selenium.WebDriver
import org.openqa.selenium.chrome.ChromeDriver
import org.openqa.selenium.chrome.ChromeDriverService
import org.openqa.selenium.chrome.ChromeOptions
import org.openqa.selenium.support.ui.WebDriverWait

/** The server as main starts it, once per test run, against an in-process MongoDB stand-in. */
object TestEnv {
    /**
     * Binding port 0 makes the OS pick a free port; its number is read and the socket closed so
     * the server can bind it.
     */
    private val port = ServerSocket(0).use { it.localPort }
    val baseUrl = "http://localhost:$port"

    init {
        val mongo = MongoServer(MemoryBackend()).bind()
        // The global mongoDb is set before the server starts, so the server and the tests' direct
        // queries use the same in-memory database.
        mongoDb = Db.connect("mongodb://${mongo.hostString}:${mongo.port}", "docsrv")
        startServer(port)
    }

    /** Empties every collection. */
    fun reset() {
        // deleteMany with an empty filter removes every document but keeps the collections
        // themselves.
        mongoDb.database.listCollectionNames().forEach { mongoDb.database.getCollection(it).deleteMany(Document()) }
    }

    /** Headless Chromium from Debian's packages, in an ordinary window (1280×900), with [extra] switches. */
    fun newDriver(vararg extra: String): WebDriver {
        // --lang=de makes the browser ask for German; --no-sandbox and --disable-dev-shm-usage let
        // Chromium run in containers without a sandbox or a large /dev/shm.
        val options = ChromeOptions().setBinary("/usr/bin/chromium").addArguments(
            "--headless", "--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage", "--no-first-run",
            "--disable-background-networking", "--disable-component-update", "--disable-sync", "--lang=de", "--window-size=1280,900", *extra,
        )
        val service = ChromeDriverService.Builder().usingDriverExecutable(java.io.File("/usr/bin/chromedriver")).build()
        // Every findElement and findElements on this driver waits up to 5 seconds for a first
        // match.
        return ChromeDriver(service, options).apply { manage().timeouts().implicitlyWait(Duration.ofSeconds(5)) }
    }

    /** Stores an installed instance (hostname "localhost") with its admin and logs the admin in through the login form. */
    fun install(driver: WebDriver) {
        mongoDb.currentConfig = Configuration(hostname = "localhost")
        // The password is stored hashed, and the same plain text is typed into the login form
        // below.
        mongoDb.users.insertOne(User(newId(), "Ada", "Admin", "admin@example.org", hashPassword("geheim123")))
        driver.get("$baseUrl/documents")
        driver.findElement(By.id("login-mail")).sendKeys("admin@example.org")
        driver.findElement(By.id("login-password")).sendKeys("geheim123")
        driver.findElement(By.id("login-submit")).click()
        // Login counts as done once the submit button is gone; because of the implicit wait, the
        // poll that finds no button itself takes about 5 seconds.
        WebDriverWait(driver, Duration.ofSeconds(10)).until { driver.findElements(By.id("login-submit")).isEmpty() }
    }
}
