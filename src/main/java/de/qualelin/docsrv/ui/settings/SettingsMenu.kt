/*
 * Draws the settings tab menu, with each item linking to /settings/{item}, its label translated,
 * and the given item marked active.
 */
package de.qualelin.docsrv.ui.settings

import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.ui.active
import kweb.ElementCreator
import kweb.a
import kweb.div
import kweb.new
import kweb.plugins.fomanticUI.fomantic

/** The settings menu (System, Keys, Users) with the [active] item ("system" | "keys" | "users") marked. */
fun ElementCreator<*>.settingsMenu(active: String) {
    div(fomantic.ui.secondary.pointing.menu).new {
        listOf("system" to "System", "keys" to "Schlüssel", "users" to "Benutzer").forEach { (item, text) ->
            a(fomantic.item.active(item == active), "/settings/$item").i18nText("ui.settings.menu.$item", text)
        }
    }
}
