/*
 * Shows system settings for the item named in the path. The item's KVar itself is passed rather
 * than its value, and "design" is used when no item is present.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.ui.settings.handleSystemSettings
import kweb.ElementCreator
import kweb.state.KVar

object SystemSettingsItemRoute : (ElementCreator<*>, Map<String, KVar<String>>) -> Unit by ( { creator, params ->
    creator.handleSystemSettings(params["item"] ?: KVar("design"))
} )
