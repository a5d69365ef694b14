/*
 * Draws the header row of the workflow inputs table, one translated th per column, with an empty
 * text for the action column.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.i18nText
import kweb.ElementCreator
import kweb.TheadElement
import kweb.new
import kweb.th
import kweb.tr

/** The header row of the inputs table: Name, Art, Beschreibung and the action column. */
internal object WorkflowTableHeaderBuilder : (ElementCreator<TheadElement>) -> Unit {
    override fun invoke(head: ElementCreator<TheadElement>) {
        head.tr().new {
            listOf("inputName" to "Name", "inputKind" to "Art", "inputDescription" to "Beschreibung", "inputAction" to "")
                .forEach { (key, text) -> th().i18nText("ui.forms.system.workflowForm.$key", text) }
        }
    }
}
