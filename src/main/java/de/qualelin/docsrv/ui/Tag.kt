/*
 * Renders one attached tag as a Fomantic label, optionally with a delete icon whose click hands
 * the tag back to the caller; a tag with no name shows as an empty label.
 */
package de.qualelin.docsrv.ui

import de.qualelin.docsrv.model.AttachedTag
import kweb.ElementCreator
import kweb.i
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.span
import kweb.util.json

/**
 * Shows [tag] as a Fomantic label; when [deleteable], its delete icon calls [onDelete] with the tag.
 */
fun ElementCreator<*>.tag(tag: AttachedTag, deleteable: Boolean = false, onDelete: (AttachedTag) -> Unit = {}) {
    span(fomantic.ui.label).new {
        it.addText(tag.name ?: "")
        if (deleteable) i(mapOf("class" to "delete icon".json)).on.click { onDelete(tag) }
    }
}
