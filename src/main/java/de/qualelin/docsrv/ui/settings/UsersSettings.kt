/*
 * Lists all users to logged-in users and lets them delete other accounts. The list KVar holds a
 * snapshot of `users` and drives the table through render. A delete removes the user and that
 * user's login sessions, then reloads the snapshot. The logged-in user's own row gets no delete
 * button.
 */
package de.qualelin.docsrv.ui.settings

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.LoginSession
import de.qualelin.docsrv.model.authRequired
import de.qualelin.docsrv.model.authenticatedUser
import de.qualelin.docsrv.model.db
import kweb.ElementCreator
import kweb.button
import kweb.div
import kweb.h2
import kweb.i
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.render
import kweb.table
import kweb.tbody
import kweb.td
import kweb.th
import kweb.thead
import kweb.tr
import kweb.util.json
import org.litote.kmongo.deleteMany
import org.litote.kmongo.deleteOneById
import org.litote.kmongo.eq

/** /settings/users: all users with name and mail; each but the logged-in one can be deleted. */
fun ElementCreator<*>.handleUsersSettings() = authRequired { c ->
    c.settingsMenu("users")
    val db = c.db()
    // This is null when no user is authenticated, in which case every row gets a delete button.
    val me = c.browser.authenticatedUser?._id
    val list = KVar(db.users.find().toList())
    c.div(fomantic.ui.segment) {
        h2(fomantic.ui.header).i18nText("settings.users.title", "Benutzer")
        render(list) { current ->
            table(fomantic.ui.celled.table + ("id" to "users-table".json)) {
                thead {
                    tr {
                        listOf("firstName" to "Vorname", "lastName" to "Nachname", "mail" to "E-Mail", "actions" to "")
                            .forEach { (k, d) -> th().text(if (d.isEmpty()) "" else i18n("settings.users.$k", d)) }
                    }
                }
                tbody {
                    current.forEach { user ->
                        tr {
                            // Missing name or mail fields show as empty cells.
                            listOf(user.firstName, user.lastName, user.mail).forEach { td().text(it ?: "") }
                            td {
                                // Nobody deletes their own account here.
                                if (user._id != me) button(fomantic.ui.red.icon.button) { i(fomantic.trash.icon) }.on.click {
                                    db.users.deleteOneById(user._id!!)
                                    // The removed user's stored sessions are deleted as well,
                                    // matched by userId.
                                    db.sessions.deleteMany(LoginSession::userId eq user._id)
                                    // The list is reloaded and reassigned, which redraws the table
                                    // without the deleted user.
                                    list.value = db.users.find().toList()
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
