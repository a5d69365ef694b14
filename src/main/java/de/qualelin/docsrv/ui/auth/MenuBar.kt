/*
 * Renders the top menu for a logged-in user: three section links, the user's name and a logout
 * link. The URL is read once when the bar is built. A link is marked active when that URL starts
 * with the link's path, so /documents/abc highlights the documents item.
 */
package de.qualelin.docsrv.ui.auth

import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.User
import de.qualelin.docsrv.ui.active
import kweb.ElementCreator
import kweb.a
import kweb.div
import kweb.id
import kweb.new
import kweb.plugins.fomanticUI.fomantic

/** The menu bar above every page of a logged-in [user]: documents, sign requests, settings, logout. */
class MenuBar(private val user: User) : (ElementCreator<*>) -> Unit {
    override fun invoke(creator: ElementCreator<*>) {
        val path = creator.browser.url.value
        creator.div(fomantic.ui.menu.id("menu")).new {
            listOf(
                Triple("/documents", "ui.menu.documents", "Dokumente"),
                Triple("/doc_sign_requests", "ui.menu.signRequests", "Signaturanfragen"),
                Triple("/settings", "ui.menu.settings", "Einstellungen"),
            ).forEach { (href, key, text) ->
                a(fomantic.item.active(path.startsWith(href)), href).i18nText(key, text)
            }
            div(fomantic.right.menu).new {
                // Missing name parts become empty strings, so a user with only a first name shows
                // it followed by a space.
                div(fomantic.item).text("${user.firstName.orEmpty()} ${user.lastName.orEmpty()}")
                a(fomantic.item, "/logout").i18nText("ui.menu.logout", "Abmelden")
            }
        }
    }
}
