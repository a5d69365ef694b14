/*
 * Builds the login page inside the shared authPage frame, with two required inputs bound to KVars
 * and checked by one FormControl. The submit handler looks the user up by normalized mail and
 * checks the password against the stored hash. On a match it logs the browser in and writes the
 * user into the caller's KVar. On a miss it raises a failed flag that the rendered error message
 * follows.
 */
package de.qualelin.docsrv.ui.auth

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.User
import de.qualelin.docsrv.model.checkPassword
import de.qualelin.docsrv.model.logIn
import de.qualelin.docsrv.model.mongoDb
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.formInput
import de.qualelin.docsrv.ui.with
import kweb.ElementCreator
import kweb.InputType
import kweb.a
import kweb.button
import kweb.id
import kweb.div
import kweb.h2
import kweb.new
import kweb.p
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.render
import org.litote.kmongo.eq
import org.litote.kmongo.findOne

/** The login form of authRequired: a right mail and password log the browser in and set [user]. */
class LoginForm(private val user: KVar<User?>) : (ElementCreator<*>) -> Unit {
    override fun invoke(creator: ElementCreator<*>) {
        val mail = KVar("")
        val password = KVar("")
        val failed = KVar(false)
        val ctrl = FormControl()
        authPage(creator, "ui.auth.login.title", "Anmelden") {
            formInput(i18n("ui.auth.mail", "E-Mail"), null, true, mail, "login-mail", InputType.email).with(ctrl)
            formInput(i18n("ui.auth.password", "Passwort"), null, true, password, "login-password", InputType.password).with(ctrl)
            button(fomantic.ui.primary.button.id("login-submit")).i18nText("ui.auth.login.submit", "Anmelden").on.click {
                // Invalid fields stop the click here, before any database lookup, and leave the
                // failed flag as it was.
                if (!ctrl.isValid()) return@click
                val found = mongoDb.users.findOne(User::mail eq mail.value.trim().lowercase())
                // Comparing with true folds three cases into failure: no such user, a user without
                // a stored hash, or a wrong password.
                failed.value = found?.passwordHash?.let { checkPassword(password.value, it) } != true
                if (found != null && !failed.value) {
                    // The browser is logged in before user changes, so anything reacting to user
                    // already finds the login in place.
                    logIn(browser, found)
                    user.value = found
                }
            }
            // Re-rendered on every change of failed, so a later successful attempt removes the
            // message again.
            render(failed) { if (it) div(fomantic.ui.negative.message.id("login-error")).i18nText("ui.auth.login.failed", "E-Mail oder Passwort ist falsch.") }
            p().new {
                a(href = "/register").i18nText("ui.auth.login.register", "Noch kein Konto? Registrieren")
            }
        }
    }
}

/** A page of the auth forms: a heading [titleKey] above a Fomantic form holding [content]. */
fun authPage(creator: ElementCreator<*>, titleKey: String, title: String, content: ElementCreator<*>.() -> Unit) {
    // Every auth form shares this frame: a heading above a Fomantic form that holds the fields
    // passed in.
    creator.div(fomantic.ui.text.container.segment).new {
        h2(fomantic.ui.header).i18nText(titleKey, title)
        div(fomantic.ui.form).new { content() }
    }
}
