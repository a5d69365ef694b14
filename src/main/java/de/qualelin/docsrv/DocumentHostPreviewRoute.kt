/*
 * Handles host-qualified document paths that name no page by putting
 * DocumentViewActiveItem.PREVIEW's name where a page would go, so the document opens on its
 * preview.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.ui.document.components.DocumentViewActiveItem
import de.qualelin.docsrv.ui.document.handleDocument
import kweb.ElementCreator
import kweb.state.KVar

object DocumentHostPreviewRoute : (ElementCreator<*>, Map<String, KVar<String>>) -> Unit by ( { c, params ->
    val docId = params.getValue("id")
    val hostname = params.getValue("hostname")
    c.handleDocument(docId.value, hostname.value, DocumentViewActiveItem.PREVIEW.name)
} )
