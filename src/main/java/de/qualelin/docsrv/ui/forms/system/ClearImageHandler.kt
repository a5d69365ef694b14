/*
 * Click handler that clears the background image in the sign input options and then bumps the
 * change counter so observers re-render.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.model.WorkflowInput
import kweb.html.events.MouseEvent
import kweb.state.KVar

/**
 * Clears selected image
 */
class ClearImageHandler(private val workFlowInput: WorkflowInput, private val imgChanges: KVar<Int>) :
    Function1<MouseEvent, Unit> {
    override fun invoke(it: MouseEvent) {
        // When options or signInputOptions is null, nothing is assigned, but the counter below is
        // still incremented.
        workFlowInput.options?.signInputOptions?.backgroundImage = null
        imgChanges.value++
    }
}
