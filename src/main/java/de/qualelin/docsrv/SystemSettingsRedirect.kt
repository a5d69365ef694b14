package de.qualelin.docsrv

import de.qualelin.docsrv.ui.navigateTo
import kweb.ElementCreator

/**
 * Navigates the ElementCreator's browser to /settings/system.
 */
object SystemSettingsRedirect : (ElementCreator<*>) -> Unit by ( {
    creator -> creator.browser.navigateTo("/settings/system")
} )
