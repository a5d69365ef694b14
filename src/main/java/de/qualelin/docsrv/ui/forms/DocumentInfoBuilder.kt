/*
 * Renders a workflow input's name as a label and its description as a paragraph. A null value
 * shows as empty text, and the paragraph is returned.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.WorkflowInput
import kweb.DivElement
import kweb.Element
import kweb.ElementCreator
import kweb.label
import kweb.p

class DocumentInfoBuilder(private val input: WorkflowInput): (ElementCreator<DivElement>) -> Element {
    override fun invoke(div: ElementCreator<DivElement>): Element {
        div.label().text(input.name ?: "")
        return div.p().text(input.description ?: "")
    }
}
