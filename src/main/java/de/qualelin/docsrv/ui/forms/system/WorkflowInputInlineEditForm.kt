/*
 * Draws the inline form that adds or edits one workflow input as two table rows. The edited value
 * lives in a KVar holding a copy of the field, and the name, description and kind cells write into
 * that copy in place. Name and description translations live in one KVar per supported locale,
 * shared by both rows. The kind cell also handles a background image for Sign and SketchField
 * inputs; the image area redraws through its own counter.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.model.WorkflowInputKind
import de.qualelin.docsrv.model.sessionLanguage
import de.qualelin.docsrv.ui.bindText
import de.qualelin.docsrv.ui.supportedLocales
import kweb.ElementCreator
import kweb.InputType
import kweb.TdElement
import kweb.classes
import kweb.div
import kweb.fileInput
import kweb.i
import kweb.img
import kweb.input
import kweb.new
import kweb.option
import kweb.plugins.fomanticUI.FomanticUIClasses
import kweb.plugins.fomanticUI.fomantic
import kweb.select
import kweb.state.KVar
import kweb.state.render
import kweb.tr
import kweb.util.json

/**
 * Table rows editing a copy of [field] (a [WorkflowInputInlineEditRow] and a [TranslationRow]
 * with a translation KVar per supported locale); the [iconClass] icon hands the edited input to
 * [saveFunc], unless its name is blank. Without arguments it is the add-row of [InputsTable].
 */
fun ElementCreator<*>.workflowInputInlineEditForm(
    field: WorkflowInput,
    iconClass: FomanticUIClasses = fomantic.plus.icon,
    showTranslations: Boolean = false,
    saveFunc: (WorkflowInput) -> Unit,
) {
    // A missing kind becomes TextInput. The options and their signInputOptions are copied, so
    // in-place edits here do not reach those objects in field.
    val input = KVar(field.copy(
        kind = field.kind ?: WorkflowInputKind.TextInput,
        options = field.options?.copy(signInputOptions = field.options?.signInputOptions?.copy()),
    ))
    // Each map gives one KVar per supported locale, filled from the given map or empty when the
    // map or the entry is missing.
    fun translations(map: Map<String, String>?) =
        supportedLocales.associate { it.browserLanguageIso2 to KVar(map?.get(it.browserLanguageIso2).orEmpty()) }
    val names = translations(field.nameTranslations)
    val descriptions = translations(field.descriptionTranslations)
    // An input whose name is null or blank is never handed to saveFunc.
    tr().new { WorkflowInputInlineEditRow(input, iconClass, names, descriptions) { if (!it.name.isNullOrBlank()) saveFunc(it) }(this) }
    // The translation row starts hidden unless showTranslations is set.
    tr().new { TranslationRow(KVar(showTranslations), names, descriptions)(this) }
}

/** A cell with a text input starting at [initial]; each change goes to [onChange]. */
private fun TdElement.textCell(initial: String?, placeholder: String, onChange: (String) -> Unit) = new {
    div(fomantic.ui.mini.fluid.input).new {
        // The KVar is created for this cell alone; its listener forwards each typed value to
        // onChange.
        input(type = InputType.text, placeholder = placeholder).bindText(KVar(initial.orEmpty()).apply { addListener { _, v -> onChange(v) } })
    }
}

/** The name cell of the inline form; writes into [input]'s value. */
fun TdElement.inputNameCell(input: KVar<WorkflowInput>) =
    textCell(input.value.name, i18n(browser.sessionLanguage, "ui.forms.system.workflowForm.inputName", "Name")) { input.value.name = it }

/** The description cell of the inline form; writes into [input]'s value. */
fun TdElement.inputDescriptionCell(input: KVar<WorkflowInput>) =
    textCell(input.value.description, i18n(browser.sessionLanguage, "ui.forms.system.workflowForm.inputDescription", "Beschreibung")) { input.value.description = it }

/**
 * The kind cell of the inline form: a dropdown of the input kinds; for Sign and SketchField also
 * the background image (shown, uploaded with [ImageUploadAction], cleared with [ClearImageHandler]).
 */
fun TdElement.inputFlagCell(input: KVar<WorkflowInput>) = new {
    // The kind is kept as its enum name, with TextInput when none is set.
    val kind = KVar(input.value.kind?.name ?: WorkflowInputKind.TextInput.name)
    select(fomantic.ui.dropdown).apply {
        new { WorkflowInputKind.values().forEach { option(mapOf("value" to it.name.json)).text(it.name) } }
        // Assigning the KVar binds the select, so a choice in the dropdown updates kind.
        value = kind
    }
    // The options are exactly the enum names, so valueOf always finds a constant here.
    kind.addListener { _, k -> input.value.kind = WorkflowInputKind.valueOf(k) }
    render(kind) { k ->
        if (k != WorkflowInputKind.Sign.name && k != WorkflowInputKind.SketchField.name) return@render
        // The image part redraws whenever this counter changes. ClearImageHandler and
        // ImageUploadAction receive it together with the edited input.
        val imgChanges = KVar(0)
        render(imgChanges) {
            input.value.options?.signInputOptions?.backgroundImage?.let { bg ->
                img(mapOf("src" to (if (bg.startsWith("data:")) bg else "data:image/png;base64,$bg").json, "style" to "max-height:4em".json))
                i(fomantic.trash.icon.classes("link")).on.click(ClearImageHandler(input.value, imgChanges))
            }
        }
        fileInput(attributes = mapOf("accept" to "image/*".json)).apply { onFileSelect(ImageUploadAction(this, input.value, imgChanges)) }
    }
}
