/*
 * Stores an uploaded file's base64 content in the workflow's sign input options. It creates any
 * missing option objects first, then increments the counter so observing views re-render.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.model.SignInputOptions
import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.model.WorkflowInputOptions
import de.qualelin.docsrv.ui.FileUpload
import kweb.state.KVar

class ImageUploadHandler(private val workFlowInput: WorkflowInput, private val imgChanges: KVar<Int>) :
    Function1<FileUpload, Unit> {

    override fun invoke(upload: FileUpload) {
        // prepare WorkflowInputOptions
        if (workFlowInput.options == null) {
            workFlowInput.options = WorkflowInputOptions()
        }

        // prepare SignInputOptions
        if (workFlowInput.options?.signInputOptions == null) {
            workFlowInput.options?.signInputOptions = SignInputOptions()
        }

        // apply file content
        workFlowInput.options?.signInputOptions = workFlowInput.options?.signInputOptions?.copy(upload.base64Content)

        // trigger ui update
        imgChanges.value++
    }
}
