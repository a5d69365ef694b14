/*
 * Opens a document's preview when the path gives only an id: the hostname is null and the page is
 * PREVIEW's name.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.ui.document.components.DocumentViewActiveItem
import de.qualelin.docsrv.ui.document.handleDocument
import kweb.ElementCreator
import kweb.state.KVar

object DocumentPreviewRoute : (ElementCreator<*>, Map<String, KVar<String>>) -> Unit by ( { c, params ->
    val docId = params.getValue("id")
    c.handleDocument(docId.value, null, DocumentViewActiveItem.PREVIEW.name)
} )
