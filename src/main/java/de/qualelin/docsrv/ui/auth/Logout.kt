/*
 * Ends the browser's login first and only then sends the browser to the root page.
 */
package de.qualelin.docsrv.ui.auth

import de.qualelin.docsrv.model.logOut
import de.qualelin.docsrv.ui.navigateTo
import kweb.ElementCreator

/** /logout: ends the browser's login and goes to /. */
fun ElementCreator<*>.handleLogout() {
    logOut(browser)
    browser.navigateTo("/")
}
