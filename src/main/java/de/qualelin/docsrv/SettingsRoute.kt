/*
 * Passes the bare settings path to authRequired together with SystemSettingsRedirect, which leads
 * to /settings/system.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.model.authRequired
import kweb.ElementCreator
import kweb.state.KVar

object SettingsRoute : (ElementCreator<*>, Map<String, KVar<String>>) -> Unit by ( {
    creator, _ -> creator.authRequired(SystemSettingsRedirect)
} )
