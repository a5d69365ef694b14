/*
 * Submit action that only logs whether signFile holds signature content, judged by base64Content
 * being non-null.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.logger
import kweb.state.KVar

class SubmitLogAction(private val signFile: KVar<FileData>): () -> Unit {
    override fun invoke() {
        logger.info("Handling submit action. signFile ready? ${signFile.value.base64Content != null}")
    }
}
