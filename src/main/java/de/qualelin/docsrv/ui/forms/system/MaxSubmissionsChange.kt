/*
 * Stores the max-submissions text field's value as an integer on the permissions of the action at
 * activeActionIdx, changing the held workflow object in place.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.model.Workflow
import de.qualelin.docsrv.logger
import kweb.state.KVar

/**
 * Handles the changing of max submissions
 */
internal class MaxSubmissionsChange(
    private val workflow: KVar<Workflow>,
    private val activeActionIdx: KVar<Int>,
) : ((String, String) -> Unit) {
    override fun invoke(oldValue: String, newValue: String) {
        logger.info("Checkbox Changed from $oldValue to $newValue")
        // toIntOrNull turns "5" into 5, and turns "" or "abc" into null.
        workflow.value.actions?.get(activeActionIdx.value)?.permissions?.maxSubmissions = newValue.toIntOrNull()
    }

}
