/*
 * Shows the instance keys to logged-in users and lets them add or delete keys. The list KVar holds
 * a snapshot of `keys` and drives a render of the table. After each generate or delete, the
 * collection is queried again and assigned to list, which redraws the table. Deleting also clears
 * SignatureValidationCache.
 */
package de.qualelin.docsrv.ui.settings

import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.authRequired
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.ui.document.SignatureValidationCache
import de.qualelin.lib.generateKeyPair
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
import kweb.tr
import kweb.util.json
import org.litote.kmongo.deleteOneById
import org.litote.kmongo.save

/** /settings/keys: the instance keys by fingerprint; generate a new RSA key, delete one. */
fun ElementCreator<*>.handleKeySettings() = authRequired { c ->
    c.settingsMenu("keys")
    val keys = c.db().keys
    // This is a snapshot; it only changes when a handler below reloads it.
    val list = KVar(keys.find().toList())
    c.div(fomantic.ui.segment) {
        h2(fomantic.ui.header).i18nText("settings.keys.title", "Schlüssel dieser Instanz")
        render(list) { current ->
            table(fomantic.ui.celled.table + ("id" to "keys-table".json)) {
                tbody {
                    current.forEach { key ->
                        tr {
                            td().text(key.publicKeyFp ?: "")
                            td {
                                button(fomantic.ui.red.icon.button) { i(fomantic.trash.icon) }.on.click {
                                    // Keys in the list come from the database, so the stored id is
                                    // relied on here.
                                    keys.deleteOneById(key._id!!)
                                    // Signatures of the deleted key no longer verify.
                                    SignatureValidationCache.clear()
                                    // Reassigning the list redraws the table without the deleted
                                    // key.
                                    list.value = keys.find().toList()
                                }
                            }
                        }
                    }
                }
            }
        }
        button(fomantic.ui.primary.button + ("id" to "key-generate".json))
            .i18nText("settings.keys.generate", "Neuen Schlüssel erzeugen").on.click {
                // The new pair is stored first and then the list is reloaded, so it appears at
                // once.
                keys.save(generateKeyPair())
                list.value = keys.find().toList()
            }
    }
}
