/*
 * Opens a given page of a document reached without a host, so null is passed as the hostname.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.ui.document.handleDocument
import kweb.ElementCreator
import kweb.state.KVar

object DocumentPageRoute : (ElementCreator<*>, Map<String, KVar<String>>) -> Unit by ( { c, params ->
    val docId = params.getValue("id")
    val page = params.getValue("page")
    c.handleDocument(docId.value, null, page.value)
} )
