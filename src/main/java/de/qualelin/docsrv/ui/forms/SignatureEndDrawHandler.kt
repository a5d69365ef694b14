/*
 * Runs when a stroke on the pad ends. It logs this and asks the pad for its content, passing a
 * fetch handler that stores the result in signFile.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.ui.SignatureElement
import kweb.DivElement
import kweb.ElementCreator
import de.qualelin.docsrv.logger
import kweb.state.KVar

class SignatureEndDrawHandler(private val sigPad: SignatureElement, private val creator: ElementCreator<DivElement>, private val signFile: KVar<FileData>): () -> Unit {
    override fun invoke() {
        logger.info("Finished drawing")
        sigPad.fetchContent(SignatureFetchHandler(creator, signFile))
    }

}
