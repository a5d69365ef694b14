/*
 * Shows the one-time setup form while no configuration exists: this instance's hostname, prefilled
 * from the request URL, and the first user. Both are validated through one FormControl. A valid
 * submit saves the user and then the configuration, whose presence marks the instance as
 * installed. It then logs the user in and navigates to /documents.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.model.Configuration
import de.qualelin.docsrv.model.logIn
import de.qualelin.docsrv.model.mongoDb
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.auth.NewUserFields
import de.qualelin.docsrv.ui.auth.authPage
import de.qualelin.docsrv.ui.formInput
import de.qualelin.docsrv.ui.with
import de.qualelin.docsrv.ui.navigateTo
import java.net.URI
import kweb.ElementCreator
import kweb.WebBrowser
import kweb.button
import kweb.id
import kweb.h4
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import org.litote.kmongo.save

/**
 * /install: while nothing is installed, the hostname of this instance and its first user; saves
 * both, logs the user in and goes to /documents. Once installed it goes to /.
 */
class InstallRoute(val browser: WebBrowser) : (ElementCreator<*>, Map<String, KVar<String>>) -> Unit {
    override fun invoke(creator: ElementCreator<*>, params: Map<String, KVar<String>>) {
        if (mongoDb.isInstalled) return browser.navigateTo("/")
        // Prefilled with the host of the requested URL; empty if that URL has none.
        val hostname = KVar(URI(browser.httpRequestInfo.requestedUrl).host.orEmpty())
        val ctrl = FormControl()
        authPage(creator, "ui.install.title", "Installation") {
            formInput(i18n("ui.install.hostname", "Hostname dieser Instanz"), null, true, hostname, "install-hostname").with(ctrl)
            h4(fomantic.ui.dividing.header).i18nText("ui.install.admin", "Erster Benutzer")
            val newUser = NewUserFields(ctrl)(this)
            button(fomantic.ui.primary.button.id("install-submit")).i18nText("ui.install.submit", "Installieren").on.click {
                // Checked again on click because another browser may have finished installing
                // after this form was built.
                if (mongoDb.isInstalled) return@click browser.navigateTo("/")
                if (!ctrl.isValid()) return@click
                val user = newUser().also { mongoDb.users.save(it) }
                // Saving the configuration is what makes isInstalled true, so it is written only
                // after the user is stored; a failure before this line leaves the instance
                // uninstalled.
                mongoDb.currentConfig = Configuration(hostname = hostname.value.trim())
                logIn(browser, user)
                browser.navigateTo("/documents")
            }
        }
    }
}
