/*
 * Prepares the signing form in three steps. It copies the stored attachment's fields into the
 * shared file state and installs a submit action that logs whether the signature is ready. It then
 * launches the coroutine that later hooks the pad's end-of-drawing event.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.SignatureElement
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kweb.DivElement
import kweb.ElementCreator
import kweb.state.KVar
import org.litote.kmongo.findOneById

class SignDocumentFormBuilder(private val doc: Document, private val fileObj: KVar<FileData>, private val formCtrl: FormControl, private val signFile: KVar<FileData>, private val sigPad: SignatureElement): (ElementCreator<DivElement>) -> Job {
    override fun invoke(div: ElementCreator<DivElement>): Job {
        // First, just restore the file data we are working on.
        val fd = doc.attachmentId?.let { div.db().files.findOneById(it) }
        // If there is no attachment id or no matching record, fileObj is left as it is. Fields are
        // written into the existing FileData object instead of assigning a new value to the KVar.
        if(fd != null) fileObj.value.apply {
            _id = fd._id
            name = fd.name
            contentType = fd.contentType
            base64Content = fd.base64Content
        }

        formCtrl.withSubmitAction( SubmitLogAction(signFile) )

        return documentFormsScope.launch(block = DelayedEndDrawHandler(sigPad, div, signFile))
    }
}
