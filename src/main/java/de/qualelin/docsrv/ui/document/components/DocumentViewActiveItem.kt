package de.qualelin.docsrv.ui.document.components

/** The items of the document page's menu; the name is the page segment of /d/{id}/view/{page}. */
enum class DocumentViewActiveItem { PREVIEW, SIGNATURES }
