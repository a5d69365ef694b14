/*
 * Shows the key settings screen and ignores any path parameters.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.ui.settings.handleKeySettings
import kweb.ElementCreator
import kweb.state.KVar

object KeySettingsRoute : (ElementCreator<*>, Map<String, KVar<String>>) -> Unit by ( { creator, _ -> creator.handleKeySettings() } )
