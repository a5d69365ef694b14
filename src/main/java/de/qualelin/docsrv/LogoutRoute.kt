/*
 * Runs handleLogout for the logout path and ignores any path parameters.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.ui.auth.handleLogout
import kweb.ElementCreator
import kweb.state.KVar

object LogoutRoute : (ElementCreator<*>, Map<String, KVar<String>>) -> Unit by ( {
    creator, _ -> creator.handleLogout()
} )
