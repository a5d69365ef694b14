/*
 * Shows the self-registration form, with user fields from NewUserFields validated through one
 * FormControl. A valid submit saves the user, starts a login session for this browser and
 * navigates to /documents. Unlike /install, this route does not check whether the instance is
 * installed.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.model.logIn
import de.qualelin.docsrv.model.mongoDb
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.auth.NewUserFields
import de.qualelin.docsrv.ui.auth.authPage
import de.qualelin.docsrv.ui.navigateTo
import kweb.ElementCreator
import kweb.WebBrowser
import kweb.button
import kweb.id
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import org.litote.kmongo.save

/** /register: creates a user from the filled-in fields, logs it in and goes to /documents. */
class RegisterRoute(val browser: WebBrowser) : (ElementCreator<*>, Map<String, KVar<String>>) -> Unit {
    override fun invoke(creator: ElementCreator<*>, params: Map<String, KVar<String>>) {
        val ctrl = FormControl()
        authPage(creator, "ui.register.title", "Registrieren") {
            val newUser = NewUserFields(ctrl)(this)
            button(fomantic.ui.primary.button.id("register-submit")).i18nText("ui.register.submit", "Registrieren").on.click {
                // An invalid form only returns; the failed checks have already marked their
                // fields.
                if (!ctrl.isValid()) return@click
                // newUser builds the User from the current field values. It is saved before logIn,
                // so the new session's userId names a stored user.
                val user = newUser().also { mongoDb.users.save(it) }
                logIn(browser, user)
                browser.navigateTo("/documents")
            }
        }
    }
}
