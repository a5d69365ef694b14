/*
 * Shows system settings on the "design" item, which is created as a new KVar on each call.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.ui.settings.handleSystemSettings
import kweb.ElementCreator
import kweb.state.KVar

object SystemSettingsRoute : (ElementCreator<*>, Map<String, KVar<String>>) -> Unit by ( { creator, _ -> creator.handleSystemSettings(KVar("design")) } )
