/*
 * Logs on sketch submit whether the sign file already holds base64 content, as set by
 * SketchPreprocessor.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.logger
import kweb.state.KVar

internal class SketchSubmitLogger(private val signFile: KVar<FileData>) : () -> Unit {
    override fun invoke() {
        logger.info("SketchField submit action. signFile ready? " + (signFile.value.base64Content != null))
    }
}
