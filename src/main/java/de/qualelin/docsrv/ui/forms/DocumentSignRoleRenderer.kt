/*
 * Builds the extra-data part of a signing form for one workflow role. For each input of the role
 * it creates a fresh result KVar, renders fields that match the input's kind, and puts the list of
 * those KVars into workflowResults. Each call with a non-null role replaces that list, while a
 * null role leaves it untouched and adds only the spacer. Sign and sketch inputs hand signFile to
 * their builders instead of binding their result KVar. Receipt mail inputs also register a
 * validation with formCtrl, and file inputs share fileObj and filesToAdd.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.model.WorkflowInputKind
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.model.getAuthenticatedUser
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.SignatureElement
import de.qualelin.docsrv.ui.inputSignatureElement
import kotlin.random.Random
import kweb.Element
import kweb.ElementCreator
import kweb.InputType
import kweb.div
import kweb.h4
import kweb.input
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.notNull
import kweb.state.property
import kweb.util.json

/**
 * Every constructor value except workflowResults goes straight on to child field builders. Between
 * calls the renderer keeps no state of its own apart from what it writes into workflowResults.
 */
internal class DocumentSignRoleRenderer(
    // One KVar per workflow input of the selected role, or null if the role has no inputs
    private val workflowResults: KVar<List<KVar<WorkflowInputResult>>?>,
    private val formCtrl: FormControl,
    private val fileObj: KVar<FileData>,
    private val filesToAdd: MutableList<FileData>,
    private val doc: Document,
    private val signFile: KVar<FileData>,
    private val anonymousSignerName: KVar<String>,
    private val anonymousNameInputId: String,
) : (ElementCreator<Element>, WorkflowAction?) -> Unit {
    /**
     * A role whose inputs property is null sets workflowResults to null, and an empty inputs list
     * sets it to an empty list. In both cases only the header and the spacer appear.
     */
    override fun invoke(render: ElementCreator<Element>, selectedRole: WorkflowAction?) {
        if (selectedRole != null) {
            val header = render.h4(fomantic.ui.header.divider.horizontal)
            i18nText(
                header,
                "ui.modals.signDocumentModal.additionalData",
                "Zusatzdaten"
            )
            // Fresh KVars for the current workflow inputs
            workflowResults.value = selectedRole.inputs?.map { input: WorkflowInput ->
                val kVarWorkflowInputResult: KVar<WorkflowInputResult> =
                    KVar(WorkflowInputResult(input.name))
                // The branches only render fields. The result KVar created above is the lambda's
                // last expression whatever the kind, so every input gets an entry in
                // workflowResults in the role's input order, including kinds that fall into the
                // empty else branch.
                when (input.kind) {
                    WorkflowInputKind.TextInput -> {
                        render
                            .div(fomantic.ui.field)
                            .new {
                                TextInputField(
                                    workflowInput = input,
                                    prop = kVarWorkflowInputResult
                                )(this)
                            }
                    }

                    WorkflowInputKind.ReceiptMail -> {
                        render
                            .div(fomantic.ui.field)
                            .new {
                                ReceiptMailField(
                                    workflowInput = input,
                                    prop = kVarWorkflowInputResult
                                )(this)
                            }
                        // The field and the validation both receive the same result KVar. Only
                        // this kind registers a validation here.
                        formCtrl.withValidation(
                            ReceiptMailValidation(kVarWorkflowInputResult, render)
                        )
                    }

                    WorkflowInputKind.Checkbox -> {
                        // The result is written only when the checkbox changes, and the flag is
                        // stored as the string "true" or "false". An untouched box keeps the value
                        // WorkflowInputResult(input.name) started with.
                        val state: KVar<Boolean> = KVar(false)
                        state.addListener { _, checked ->
                            kVarWorkflowInputResult.value = kVarWorkflowInputResult.value.copy(
                                value = checked.toString()
                            )
                        }
                        // CheckboxField receives only the Boolean KVar and not the result, so the
                        // listener above is the only path from the box into the result.
                        render
                            .div(fomantic.ui.field)
                            .new {
                                CheckboxField(
                                    workflowInput = input,
                                    state = state
                                )(this)
                            }
                    }

                    WorkflowInputKind.FileInput -> {
                        render
                            .div(fomantic.ui.field)
                            .new {
                                FileInputField(
                                    workflowInput = input,
                                    filePublisher = fileObj,
                                    filesToAttach = filesToAdd,
                                    prop = kVarWorkflowInputResult
                                )(this)
                            }
                    }

                    // The result KVar is not bound here. The drawing reaches the form through
                    // SignDocumentFormBuilder into signFile.
                    WorkflowInputKind.Sign -> {
                        render.div(fomantic.ui.field).new { WorkflowInputLabelBuilder(input)(this) }
                        // This is null when options or signInputOptions is missing, and it is
                        // passed to inputSignatureElement as is.
                        val bgImageSignPad: String? =
                            input.options?.signInputOptions?.backgroundImage
                        // The same canvas goes to both SignatureRowBuilder and
                        // SignDocumentFormBuilder, so both builders work on one pad.
                        val canvas: SignatureElement =
                            render.inputSignatureElement(bgImageSignPad, "#001a4d")

                        render
                            .div(fomantic.ui.field)
                            .new {
                                SignatureRowBuilder(
                                    sigPad = canvas
                                )(this)
                            }
                        render
                            .div(fomantic.ui.field)
                            .new {
                                SignDocumentFormBuilder(
                                    doc = doc,
                                    fileObj = fileObj,
                                    formCtrl = formCtrl,
                                    signFile = signFile,
                                    sigPad = canvas
                                )(this)
                            }
                        // The login check runs at render time. A logged-in signer gets no name
                        // field, and anonymousSignerName keeps whatever value it already had.
                        if (getAuthenticatedUser(render.browser) == null) {
                            render
                                .div(fomantic.ui.field)
                                .new {
                                    AnonymousNameInput(
                                        anonymousSignerName = anonymousSignerName,
                                        inputId = anonymousNameInputId
                                    )(this)
                                }
                        }
                    }

                    // Follows the Sign branch, but with SignatureFormBuilder, no document and no
                    // anonymous name field. Both kinds give the same signFile to their builder.
                    WorkflowInputKind.SketchField -> {
                        render.div(fomantic.ui.field).new { WorkflowInputLabelBuilder(input)(this) }
                        val bgImageSketchPad: String? =
                            input.options?.signInputOptions?.backgroundImage
                        val canvas: SignatureElement =
                            render.inputSignatureElement(bgImageSketchPad, "#444444")
                        render
                            .div(fomantic.ui.field)
                            .new {
                                SignatureRowBuilder(
                                    sigPad = canvas
                                )(this)
                            }
                        render
                            .div(fomantic.ui.field)
                            .new {
                                SignatureFormBuilder(
                                    formCtrl = formCtrl,
                                    signFile = signFile,
                                    sketchPad = canvas
                                )(this)
                            }
                    }

                    WorkflowInputKind.Hyperlink -> {
                        // valueKvar is a String view of the result's value, with a null value
                        // shown as the given default.
                        val valueKvar = kVarWorkflowInputResult.property(WorkflowInputResult::value).notNull("")
                        // uid prefixes the element ids used by the QR scan script. For example,
                        // nextInt returning 12345 gives "hl_12345", and the hidden input id
                        // becomes "hl_12345-qr". The random part keeps several Hyperlink inputs in
                        // one form apart.
                        val uid = "hl_" + Random.nextInt(Int.MAX_VALUE)
                        val scanQrTitle = i18n(render, "ui.forms.documentForms.hyperlink.scanQrTitle", "QR-Code scannen")
                        val closeLabel = i18n(render, "ui.forms.documentForms.hyperlink.scanQrClose", "Schließen")
                        // Hidden input that receives the scanned QR code value from the browser
                        val hiddenBridge = render.input(type = InputType.hidden, attributes = mapOf("id" to "$uid-qr".json))
                        // The QR script writes the decoded text into the element "$uid-qr" and
                        // dispatches a bubbling input event on it. Binding this element's value to
                        // valueKvar is what carries that text into the result.
                        hiddenBridge.value = valueKvar
                        render
                            .div(fomantic.ui.field)
                            .new {
                                SignInputRowBuilder(input, valueKvar, scanQrTitle, uid, closeLabel)(this)
                            }
                    }

                    else -> {
                    }
                }

                kVarWorkflowInputResult
            }
        }
        // The spacer is added after the role's fields, and also when no role is selected.
        render.div(mapOf("style" to "height: 4rem;".json))
    }
}
