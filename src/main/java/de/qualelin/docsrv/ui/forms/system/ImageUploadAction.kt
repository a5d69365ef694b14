/*
 * Opens file selection through the form input and hands the chosen upload to ImageUploadHandler,
 * which stores it in the workflow's sign options and increments the change counter.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.ui.FileFormInput
import kweb.state.KVar

/**
 * Actual file selection form call
 */
class ImageUploadAction(
    private val formField: FileFormInput,
    private val workFlowInput: WorkflowInput,
    private val imgChanges: KVar<Int>
) : Function0<Unit> {

    override fun invoke() {
        // start file selection request
        formField.retrieveFile(ImageUploadHandler(workFlowInput, imgChanges))
    }

}
