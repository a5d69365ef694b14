/*
 * Builds the form fields a signer fills in for a workflow input, each as a function that draws
 * into a div's ElementCreator. Text and mail fields bind an input to the value of a shared
 * WorkflowInputResult KVar, the checkbox binds a Boolean KVar, and the file field writes a stored
 * file's id into that result. The mail input gets an id from receiptMailInputId, so
 * ReceiptMailValidation can later find and mark the same field.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.fromDataUrl
import de.qualelin.docsrv.getForLocale
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.sessionLanguage
import de.qualelin.docsrv.ui.FileFormInput
import de.qualelin.docsrv.ui.bindText
import de.qualelin.docsrv.ui.checkBoxInput
import de.qualelin.lib.toSha1HexString
import kweb.DivElement
import kweb.ElementCreator
import kweb.InputType
import kweb.input
import kweb.p
import kweb.state.KVar
import kweb.state.notNull
import kweb.state.property
import kweb.util.json
import org.litote.kmongo.save

/** Label and a text input bound to the result's value. */
class TextInputField(
    private val workflowInput: WorkflowInput,
    private val prop: KVar<WorkflowInputResult>,
) : (ElementCreator<out DivElement>) -> Unit {
    override fun invoke(creator: ElementCreator<out DivElement>) {
        WorkflowInputLabelBuilder(workflowInput)(creator)
        // A null value shows as an empty input, and typing writes back through the property KVar
        // into prop.
        creator.input(type = InputType.text).bindText(prop.property(WorkflowInputResult::value).notNull(""))
    }
}

/** Label and a mail input bound to the result's value; [ReceiptMailValidation] marks its field. */
class ReceiptMailField(
    private val workflowInput: WorkflowInput,
    private val prop: KVar<WorkflowInputResult>,
) : (ElementCreator<out DivElement>) -> Unit {
    override fun invoke(creator: ElementCreator<out DivElement>) {
        WorkflowInputLabelBuilder(workflowInput)(creator)
        // The id is derived from this prop's identity, which is the same id ReceiptMailValidation
        // computes for markField; json quotes it for use as an attribute value.
        creator.input(mapOf("id" to receiptMailInputId(prop).json), type = InputType.email, placeholder = "name@example.org")
            .bindText(prop.property(WorkflowInputResult::value).notNull(""))
    }
}

/** A checkbox named like the input, bound to [state], and the input's description. */
class CheckboxField(
    private val workflowInput: WorkflowInput,
    private val state: KVar<Boolean>,
) : (ElementCreator<out DivElement>) -> Unit {
    override fun invoke(creator: ElementCreator<out DivElement>) {
        val language = creator.browser.sessionLanguage
        // The elvis fallbacks keep a missing name or description from rendering as text; they then
        // show as empty.
        creator.checkBoxInput(workflowInput.nameTranslations.getForLocale(language, workflowInput.name) ?: "", state)
        creator.p().text(workflowInput.descriptionTranslations.getForLocale(language, workflowInput.description) ?: "")
    }
}

/**
 * Label and a file chooser. The chosen file is stored in `files` under its SHA-1 at once, added
 * to [filesToAttach], published through [filePublisher], and its id becomes the result's value.
 */
class FileInputField(
    private val workflowInput: WorkflowInput,
    private val filePublisher: KVar<FileData>,
    private val filesToAttach: MutableList<FileData>,
    private val prop: KVar<WorkflowInputResult>,
) : (ElementCreator<out DivElement>) -> Unit {
    override fun invoke(creator: ElementCreator<out DivElement>) {
        WorkflowInputLabelBuilder(workflowInput)(creator)
        val chooser = FileFormInput()
        chooser.setInputElement(creator.input(type = InputType.file))
        chooser.onFileSelect {
            // retrieveFile hands over the upload only after selection, so everything below runs
            // once per chosen file.
            chooser.retrieveFile { upload ->
                val (contentType, data) = fromDataUrl(upload.base64Content)
                // The id is the SHA-1 hex of the bytes, so the same content always gets the same
                // id, and save then replaces the stored document instead of adding a second one.
                val file = FileData(data.toSha1HexString(), upload.fileName, data, contentType)
                // The file is saved before the result refers to it, so the id set below always
                // names a stored file.
                creator.db().files.save(file)
                filesToAttach += file
                filePublisher.value = file
                // A copy is assigned rather than mutating the value, so prop's listeners see a new
                // value and fire.
                prop.value = prop.value.copy(value = file._id)
            }
        }
    }
}
