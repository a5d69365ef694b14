/*
 * Starts the web server. main reads the database and port settings from the environment, connects
 * the database into the global mongoDb, then starts Kweb. Every page gets Fomantic UI, two static
 * file folders and the script tags, and its body is routed by a RouteSetup built for that browser.
 * The database must be connected before the server starts, because page code reads mongoDb.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.model.Db
import de.qualelin.docsrv.model.mongoDb
import kweb.Kweb
import kweb.plugins.KwebPlugin
import kweb.plugins.fomanticUI.fomanticUIPlugin
import kweb.plugins.staticFiles.ResourceFolder
import kweb.plugins.staticFiles.StaticFilesPlugin
import kweb.route
import org.slf4j.LoggerFactory
import org.jsoup.nodes.Document

/** The server's log (Kweb 1.4.8 keeps its own logger private). */
val logger = LoggerFactory.getLogger("docsrv")!!

/** Adds the browser scripts the pages call (signature pad, QR scanner, docsrv.js) to every page. */
class ScriptsPlugin(private vararg val sources: String) : KwebPlugin() {
    override fun decorate(doc: Document) {
        // Script tags are appended to the head in argument order, so a later script can use
        // globals from an earlier one.
        sources.forEach { doc.head().appendElement("script").attr("src", it) }
    }
}

/** Starts the Kweb server on [port]; every page goes through [RouteSetup]. */
fun startServer(port: Int): Kweb = Kweb(
    port = port,
    debug = false,
    plugins = listOf(
        fomanticUIPlugin,
        StaticFilesPlugin(ResourceFolder("META-INF/resources/webjars"), "webjars"),
        StaticFilesPlugin(ResourceFolder("static"), "static"),
        ScriptsPlugin(
            "/webjars/signature_pad/4.0.5/dist/signature_pad.umd.min.js",
            "/webjars/html5-qrcode/2.2.1/html5-qrcode.min.js",
            "/static/docsrv.js",
        ),
    ),
) {
    // This block runs for each page load, so every browser gets its own RouteSetup.
    doc.body { route(RouteSetup(browser)) }
}

/** Settings come from the environment: DOCSRV_MONGO_URI, DOCSRV_MONGO_DB and DOCSRV_PORT. */
fun main() {
    val env = System.getenv()
    // Defaults to a local MongoDB on its standard port and a database named docsrv.
    mongoDb = Db.connect(env["DOCSRV_MONGO_URI"] ?: "mongodb://127.0.0.1:27017", env["DOCSRV_MONGO_DB"] ?: "docsrv")
    // A DOCSRV_PORT that is not a number makes toInt throw, and the server does not start.
    startServer(env["DOCSRV_PORT"]?.toInt() ?: 8080)
}
