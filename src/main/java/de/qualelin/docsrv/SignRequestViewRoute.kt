/*
 * Opens one sign request by passing the current string of the id path parameter to
 * handleViewSignRequest.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.ui.document.handleViewSignRequest
import kweb.ElementCreator
import kweb.state.KVar

object SignRequestViewRoute : (ElementCreator<*>, Map<String, KVar<String>>) -> Unit by ( { c, params ->
    val docId = params.getValue("id")
    c.handleViewSignRequest(docId.value)
} )
