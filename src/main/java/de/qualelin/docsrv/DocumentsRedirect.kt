package de.qualelin.docsrv

import de.qualelin.docsrv.ui.navigateTo
import kweb.ElementCreator

/**
 * The lambda parameter is the ElementCreator; it navigates to /documents.
 */
object DocumentsRedirect : (ElementCreator<*>) -> Unit by ( {
    authRequired -> authRequired.browser.navigateTo("/documents")
} )
