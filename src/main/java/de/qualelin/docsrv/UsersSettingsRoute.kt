/*
 * Shows the user settings screen through handleUsersSettings and ignores any path parameters.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.ui.settings.handleUsersSettings
import kweb.ElementCreator
import kweb.state.KVar

object UsersSettingsRoute : (ElementCreator<*>, Map<String, KVar<String>>) -> Unit by ({ creator, _ -> creator.handleUsersSettings() } )
