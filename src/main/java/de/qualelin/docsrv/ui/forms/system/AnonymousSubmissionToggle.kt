/*
 * Sets the allowAnonymousSubmissions flag on the permissions of the action at activeActionIdx,
 * changing the held workflow object in place.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.model.Workflow
import de.qualelin.docsrv.logger
import kweb.state.KVar

/**
 * Toggle whether anonymous submissions are allowed by the current action
 */
internal class AnonymousSubmissionToggle(
    private val workflow: KVar<Workflow>,
    private val activeActionIdx: KVar<Int>
) : ((Boolean, Boolean) -> Unit) {
    override fun invoke(oldValue: Boolean, newValue: Boolean) {
        logger.info("Checkbox Changed from $oldValue to $newValue")
        // Null actions or permissions skip the write through the safe calls. The object inside
        // workflow is mutated, and workflow.value itself is not reassigned.
        workflow.value.actions?.get(activeActionIdx.value)?.permissions?.allowAnonymousSubmissions = newValue
    }
}
