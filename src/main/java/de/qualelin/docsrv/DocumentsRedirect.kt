package de.qualelin.docsrv

import de.qualelin.docsrv.ui.navigateTo
import kweb.ElementCreator

/**
 * Navigates the ElementCreator's browser to /documents.
 */
object DocumentsRedirect : (ElementCreator<*>) -> Unit by ( {
    creator -> creator.browser.navigateTo("/documents")
} )
