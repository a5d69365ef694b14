/*
 * Builds the registration fields and returns a function that turns their current values into a new
 * User. All four inputs are required and registered with the caller's FormControl. An extra
 * validation asks the database whether the normalized mail is still free. A rendered message
 * follows the control's error list and prefers the mail-taken text. The returned function reads
 * the fields only when it is called, so the User reflects whatever is entered at that moment.
 */
package de.qualelin.docsrv.ui.auth

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.User
import de.qualelin.docsrv.model.hashPassword
import de.qualelin.docsrv.model.mongoDb
import de.qualelin.docsrv.model.newId
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.formInput
import de.qualelin.docsrv.ui.with
import kweb.ElementCreator
import kweb.InputType
import kweb.div
import kweb.id
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.render
import org.litote.kmongo.eq
import org.litote.kmongo.findOne

/**
 * The fields of a new user (first and last name, mail, password; all required, the mail not yet
 * taken) checked by [ctrl], with a message for what fails. Gives the function that makes the user.
 */
class NewUserFields(private val ctrl: FormControl) : (ElementCreator<*>) -> () -> User {
    override fun invoke(creator: ElementCreator<*>): () -> User {
        val values = listOf(
            "firstName" to "Vorname", "lastName" to "Nachname", "mail" to "E-Mail", "password" to "Passwort"
        ).map { (key, text) ->
            val type = mapOf("mail" to InputType.email, "password" to InputType.password)[key] ?: InputType.text
            // The list keeps the declared order, so index 0 is the first name, 1 the last name, 2
            // the mail and 3 the password; the lambdas below rely on it.
            creator.formInput(creator.i18n("ui.auth.$key", text), null, true, KVar(""), "user-$key", type).with(ctrl).value
        }
        val mail = { values[2].value.trim().lowercase() }
        val mailFree = { mongoDb.users.findOne(User::mail eq mail()) == null }
        // The lambda itself serves as the error marker: the render below recognizes it in the
        // errors by reference.
        ctrl.withValidation(mailFree)
        creator.render(ctrl.errors) { errors ->
            val taken = mailFree in errors
            // With several errors the mail-taken message takes the place of the required-fields
            // message.
            if (errors.isNotEmpty()) div(fomantic.ui.negative.message.id(if (taken) "user-mail-taken" else "user-missing")).i18nText(
                if (taken) "ui.auth.mailTaken" else "ui.auth.required",
                if (taken) "Diese E-Mail-Adresse ist bereits vergeben." else "Bitte füllen Sie alle Felder aus."
            )
        }
        // Only the password is hashed; the names are trimmed, and the mail gets the same
        // normalization the uniqueness check used.
        return { User(newId(), values[0].value.trim(), values[1].value.trim(), mail(), hashPassword(values[3].value)) }
    }
}
