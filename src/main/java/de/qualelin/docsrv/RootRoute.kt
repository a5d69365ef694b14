/*
 * Passes the root path to authRequired together with DocumentsRedirect, whose action navigates to
 * /documents.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.model.authRequired
import kweb.ElementCreator
import kweb.state.KVar

object RootRoute : (ElementCreator<*>, Map<String, KVar<String>>) -> Unit by ( { creator, _ ->
    creator.authRequired(DocumentsRedirect)
} )
