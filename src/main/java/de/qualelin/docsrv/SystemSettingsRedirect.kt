package de.qualelin.docsrv

import de.qualelin.docsrv.ui.navigateTo
import kweb.ElementCreator

/**
 * The lambda parameter named authRequired is the ElementCreator; it navigates to /settings/system.
 */
object SystemSettingsRedirect : (ElementCreator<*>) -> Unit by ( {
    authRequired -> authRequired.browser.navigateTo("/settings/system")
} )
