/*
 * Handles document-page paths that name a host, passing the id, hostname and page values to
 * handleDocument as plain strings.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.ui.document.handleDocument
import kweb.ElementCreator
import kweb.state.KVar

object DocumentHostPageRoute : (ElementCreator<*>, Map<String, KVar<String>>) -> Unit by ( { c, params ->
    val docId = params.getValue("id")
    val hostname = params.getValue("hostname")
    val page = params.getValue("page")
    c.handleDocument(docId.value, hostname.value, page.value)
} )
