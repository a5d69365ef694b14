/*
 * Builds the sign-document form UI for whichever DocumentSignState it is invoked with, appending
 * elements to the given ElementCreator. It writes into KVars owned by the caller: workflowResults
 * receives a fresh list of per-input result KVars whenever a role's inputs are built, and formCtrl
 * collects validation callbacks. In GENERAL_DATA, key and role selection and the role's inputs are
 * reactive render blocks, so changing key or role redraws them. SIGN builds the role's inputs once
 * from role's current value. INSERT_SIGN redraws the document image whenever documentImageData
 * changes.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.getForLocale
import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.WorkflowInputKind
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.model.authenticatedUser
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.sessionLanguage
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.inputSignatureElement
import de.qualelin.lib.model.PrivatePublicKeyPair

import kotlin.random.Random

import kweb.ElementCreator
import kweb.InputType
import kweb.div
import kweb.h4
import kweb.input
import kweb.new
import kweb.p
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.notNull
import kweb.state.property
import kweb.state.render
import kweb.util.json

/**
 * Renders the sign form for the given [DocumentSignState]:
 *  - GENERAL_DATA: key and role selection.
 *  - SIGN: the inputs of the selected workflow role, their results collected into [workflowResults].
 *  - INSERT_SIGN: the document image for the selected role.
 */
class DocumentSignFormRenderer(
    private val doc: Document,
    private val key: KVar<PrivatePublicKeyPair?>,
    private val formCtrl: FormControl,
    private val role: KVar<WorkflowAction?>,
    private val workflowResults: KVar<List<KVar<WorkflowInputResult>>?>,
    private val documentImageData: KVar<Pair<FileData, String>?>,
    private val anonymousSignerName: KVar<String>,
    private val fileObj: KVar<FileData>,
    private val filesToAdd: MutableList<FileData>,
    private val signFile: KVar<FileData>,
    private val anonymousNameInputId: String,
) : (ElementCreator<*>, DocumentSignState) -> Unit {

    // Anonymous signers must enter a name, authenticated users need not.
    private class AnonymousSignerValidation(
        private val elementCreator: ElementCreator<*>,
        private val anonymousSignerName: KVar<String>,
    ) : () -> Boolean {
        /**
         * Reads the name and the login state at the moment validation runs, not when the object is
         * built. A name of only spaces counts as missing: "  " returns false, while "A" returns
         * true.
         */
        override fun invoke(): Boolean {
            val user = elementCreator.browser.authenticatedUser
            return if (user == null) {
                anonymousSignerName.value.isNullOrBlank().not()
            } else {
                true
            }
        }
    }

    /**
     * Each call appends new elements and may add validations to formCtrl, so invoking the same
     * state twice on one creator duplicates both.
     */
    override fun invoke(elementCreator: ElementCreator<*>, currentState: DocumentSignState) {
        when (currentState) {
            DocumentSignState.GENERAL_DATA -> {
                elementCreator.h4(fomantic.ui.header.divider.horizontal).i18nText(
                    "ui.modals.signDocumentModal.generalInformation",
                    "Allgemeine Angaben"
                )
                elementCreator.input(type = InputType.hidden)
                val workflow = doc.workflow
                // Maps role id to its label for the session language, with null labels turned into
                // "". The map is null when the document has no workflow. If two actions share a
                // role id, associate keeps only the later one.
                val roleOptions = workflow?.actions?.associate { it.role to (it.roleTranslations.getForLocale(elementCreator.browser.sessionLanguage, it.role).orEmpty()) }
                // find() with no filter loads every stored key. If two keys share a fingerprint,
                // keyOptions keeps one entry for them.
                val allKeys = elementCreator.db().keys.find()
                val keyOptions = allKeys.associate { it.publicKeyFp to "${it.publicKeyFp}" }
                // The block re-runs and replaces its content on every key change. The role
                // selector appears only once a key is selected, because let skips a null key.
                elementCreator.render(key) {
                    val sel = it?.publicKeyFp
                    val roleUiComp = RoleSelectRender(roleOptions, key, keyOptions, role, doc)
                    it?.let { selectedKey -> roleUiComp.renderAsk(this, selectedKey, sel) }
                }
                // These three validations sit outside the render blocks, so key and role changes
                // do not register them again.
                formCtrl.withValidation(AnonymousSignerValidation(elementCreator, anonymousSignerName))
                formCtrl.withValidation(KeyValidation(key, elementCreator))
                formCtrl.withValidation(RoleValidation(role, elementCreator))

                // Each role change rebuilds every field and creates new result KVars seeded with
                // the input name, so values typed for the previous role are dropped.
                elementCreator.render(role) { selectedRole ->
                    val list = selectedRole?.inputs?.map { input ->
                        val inputResult: KVar<WorkflowInputResult> = KVar(WorkflowInputResult(input.name))
                        // The when only builds UI. The result KVar is returned after it for every
                        // kind, so kinds handled by else still get an entry holding just their
                        // name.
                        when(input.kind) {
                            WorkflowInputKind.TextInput -> {
                                div(fomantic.ui.field).new {
                                    TextInputField(input, inputResult)(this)
                                }
                            }

                            WorkflowInputKind.ReceiptMail -> {
                                div(fomantic.ui.field).new {
                                    ReceiptMailField(input, inputResult)(this)
                                }
                                // This validation is registered inside the role render block, so
                                // it is registered again each time the block runs; the one of a
                                // replaced block passes.
                                formCtrl.withValidation(ReceiptMailValidation(inputResult, this))
                            }

                            WorkflowInputKind.Checkbox -> {
                                val checkedState = KVar(false)
                                // Only the new value is copied into the result. The initial false
                                // is never written, so the result keeps its constructed state
                                // until the first toggle.
                                checkedState.addListener { old,new -> inputResult.value = inputResult.value.copy(checked = new) }
                                div(fomantic.ui.field).new {
                                    CheckboxField(input, checkedState)(this)
                                }
                            }
                            WorkflowInputKind.FileInput -> {
                                div(fomantic.ui.field).new {
                                    // fileObj and filesToAdd are shared by every file input of the
                                    // role, not kept per input.
                                    FileInputField(input, fileObj, filesToAdd, inputResult)(this)
                                }
                            }
                            WorkflowInputKind.Sign -> {
                                div(fomantic.ui.field).new {
                                    WorkflowInputLabelBuilder(input)(this)
                                }
                                // The same pad element is handed to both SignatureRowBuilder and
                                // SignDocumentFormBuilder below, so both work on one drawing.
                                val sigPad = inputSignatureElement(input.options?.signInputOptions?.backgroundImage, "#002a7e")
                                div(fomantic.ui.field).new {
                                    SignatureRowBuilder(sigPad)(this)
                                }

                                div(fomantic.ui.field).new {
                                    SignDocumentFormBuilder(doc, fileObj, formCtrl, signFile, sigPad)(this)
                                }
                                // The name field appears only for anonymous users, which matches
                                // AnonymousSignerValidation: logged-in users never see it and
                                // always pass.
                                val user = browser.authenticatedUser
                                if (user == null) {
                                    div(fomantic.ui.field).new {
                                        AnonymousNameInputBuilder(anonymousSignerName, anonymousNameInputId)(this)
                                    }
                                }
                            }
                            WorkflowInputKind.SketchField -> {
                                div(fomantic.ui.field).new {
                                    WorkflowInputLabelBuilder(input)(this)
                                    // Unlike Sign, the label, pad and form share one field div, no
                                    // name input is added, and SignatureFormBuilder receives no
                                    // document. It still writes to the same signFile.
                                    val sketchPad = inputSignatureElement(input.options?.signInputOptions?.backgroundImage, "#444444")
                                    SignatureRowBuilder(sketchPad)(this)
                                    SignatureFormBuilder(formCtrl, signFile, sketchPad)(this)
                                }
                            }
                            WorkflowInputKind.Hyperlink -> {
                                // This is a two-way view of the result's value, with null shown as
                                // "". Edits made through it update inputResult.
                                val valueKvar = inputResult.property(WorkflowInputResult::value).notNull("")
                                // The random non-negative number gives ids such as "hl_42". The
                                // hidden input's id is this base plus "-qr", and
                                // SignInputRowBuilder gets the same uid so it can refer to it.
                                val uid = "hl_" + Random.nextInt(Int.MAX_VALUE)
                                val scanQrTitle = i18n("ui.forms.documentForms.hyperlink.scanQrTitle", "QR-Code scannen")
                                val closeLabel = i18n("ui.forms.documentForms.hyperlink.scanQrClose", "Schließen")
                                // Hidden input bound to the hyperlink value
                                val hiddenBridge = input(type = InputType.hidden, attributes = mapOf("id" to "$uid-qr".json))
                                // Binding to valueKvar keeps the hidden input and the result value
                                // in step in both directions.
                                hiddenBridge.value = valueKvar
                                div(fomantic.ui.field).new {
                                    SignInputRowBuilder(input, valueKvar, scanQrTitle, uid, closeLabel)(this)
                                }
                            }
                            else -> {}
                        }
                        inputResult
                    }
                    // This is null when no role is selected or the role has no inputs.
                    workflowResults.value = list
                    // A fixed-height empty block leaves space below the last field.
                    div(mapOf("style" to "height: 4rem;".json))
                }
            }

            // No render block here: role.value is read once, so a later role change does not
            // rebuild these fields. The list assigned below replaces whatever GENERAL_DATA stored
            // in workflowResults.
            DocumentSignState.SIGN -> {
                elementCreator.h4(fomantic.ui.header.divider.horizontal).i18nText(
                    "ui.modals.signDocumentModal.additionalData",
                    "Zusatzdaten"
                )

                val inputs = role.value?.inputs
                workflowResults.value = inputs?.map {
                    val inputResult: KVar<WorkflowInputResult> = KVar(WorkflowInputResult(it.name))
                    // This when has no SketchField branch, so sketch inputs fall to else and get
                    // only a result entry carrying their name.
                    when(it.kind) {
                        WorkflowInputKind.TextInput -> {
                            elementCreator.div(fomantic.ui.field).new { _ ->
                                TextInputField(it, inputResult)(this)
                            }
                        }

                        WorkflowInputKind.ReceiptMail -> {
                            elementCreator.div(fomantic.ui.field).new { _ ->
                                ReceiptMailField(it, inputResult)(this)
                            }
                            // This is registered once per SIGN call. It is tied to this state's
                            // inputResult, not to the ones built in GENERAL_DATA.
                            formCtrl.withValidation(ReceiptMailValidation(inputResult, elementCreator))
                        }

                        WorkflowInputKind.Checkbox -> {
                            val checkedState = KVar(false)
                            checkedState.addListener { old,new -> inputResult.value = inputResult.value.copy(checked = new) }
                            elementCreator.div(fomantic.ui.field).new { _ ->
                                CheckboxField(it, checkedState)(this)
                            }
                        }
                        WorkflowInputKind.FileInput -> {
                            elementCreator.div(fomantic.ui.field).new { _ ->
                                FileInputField(it, fileObj, filesToAdd, inputResult)(this)
                            }
                        }
                        WorkflowInputKind.Sign -> {
                            elementCreator.div(fomantic.ui.field).new { _ ->
                                WorkflowInputLabelBuilder(it)(this)
                            }
                            // As in GENERAL_DATA, one pad instance is shared by the row and the
                            // sign form so they act on the same signature.
                            val sigPad = elementCreator.inputSignatureElement(it.options?.signInputOptions?.backgroundImage, "#002a7e")
                            elementCreator.div(fomantic.ui.field).new {
                                SignatureRowBuilder(sigPad)(this)
                            }

                            elementCreator.div(fomantic.ui.field).new {
                                SignDocumentFormBuilder(doc, fileObj, formCtrl, signFile, sigPad)(this)
                            }
                            // A name is asked for only from anonymous users, and only when the
                            // role has a Sign input.
                            val user = elementCreator.browser.authenticatedUser
                            if (user == null) {
                                elementCreator.div(fomantic.ui.field).new {
                                    AnonymousNameInputBuilder(anonymousSignerName, anonymousNameInputId)(this)
                                }
                            }
                        }
                        WorkflowInputKind.Hyperlink -> {
                            // The view shows null as "" and writes edits back into this state's
                            // inputResult.
                            val valueKvar = inputResult.property(WorkflowInputResult::value).notNull("")
                            // This works as in GENERAL_DATA: the base id "hl_<n>" links
                            // SignInputRowBuilder to the hidden input with id "hl_<n>-qr".
                            val uid = "hl_" + Random.nextInt(Int.MAX_VALUE)
                            val scanQrTitle = elementCreator.i18n("ui.forms.documentForms.hyperlink.scanQrTitle", "QR-Code scannen")
                            val closeLabel = elementCreator.i18n("ui.forms.documentForms.hyperlink.scanQrClose", "Schließen")
                            // Hidden input bound to the hyperlink value
                            val hiddenBridge = elementCreator.input(type = InputType.hidden, attributes = mapOf("id" to "$uid-qr".json))
                            hiddenBridge.value = valueKvar
                            elementCreator.div(fomantic.ui.field).new { _ ->
                                SignInputRowBuilder(it, valueKvar, scanQrTitle, uid, closeLabel)(this)
                            }
                        }
                        else -> {}
                    }
                    inputResult
                }
                elementCreator.div(mapOf("style" to "height: 4rem;".json))
            }
            // The header is drawn once. The image below is redrawn on every change to
            // documentImageData.
            DocumentSignState.INSERT_SIGN -> {
                elementCreator.p().new {
                    InsertSignHeader(this)
                }

                elementCreator.render(documentImageData) {
                    // Only the FileData half of the pair is passed, and it is null when no image
                    // data is set. The image renderer also gets the role and signFile KVars.
                    InsertSignImageRender(role, signFile)
                        .renderAsk(this, it?.first)
                }
            }
            else -> {}
        }
    }
}
