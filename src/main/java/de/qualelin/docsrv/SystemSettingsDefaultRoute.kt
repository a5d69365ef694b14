/*
 * Shows system settings with the item fixed to "design". The item is held in a new KVar on each
 * call, and path parameters are ignored.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.ui.settings.handleSystemSettings
import kweb.ElementCreator
import kweb.state.KVar

object SystemSettingsDefaultRoute : (ElementCreator<*>, Map<String, KVar<String>>) -> Unit by ( { creator, _ -> creator.handleSystemSettings(KVar("design")) } )
