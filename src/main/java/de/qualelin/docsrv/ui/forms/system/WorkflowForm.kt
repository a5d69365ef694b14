/*
 * Edits a Workflow in a set of KVars and saves it on demand. workflow holds the edited value,
 * activeActionIdx holds the shown tab, and editAtIndex holds the inline-edited input row.
 * tableVersion is a counter that drives re-rendering of the inputs table. Name and role fields
 * mutate the current workflow value in place, while structural changes (actions, inputs,
 * translations) assign a new Workflow so that listeners fire. Saving requires FormControl
 * validity, which includes a non-blank role on every action.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.Workflow
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.active
import de.qualelin.docsrv.ui.formInput
import de.qualelin.docsrv.ui.with
import de.qualelin.docsrv.ui.supportedLocales
import kweb.Element
import kweb.ElementCreator
import kweb.a
import kweb.button
import kweb.div
import kweb.h4
import kweb.i
import kweb.id
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.span
import kweb.state.KVar
import kweb.state.render
import org.litote.kmongo.save

/**
 * The workflow editor: its name, one tab per action ([WorkflowActionTab]) and a save button that
 * writes the workflow to `workflows` and then calls [onDone] (as does cancel, without saving).
 */
fun ElementCreator<*>.workflowForm(initial: Workflow, onDone: () -> Unit) {
    val workflow = KVar(initial)
    val activeActionIdx = KVar(0)
    val editAtIndex = KVar<Int?>(null)
    val formCtrl = FormControl()
    // render skips null values, so the inputs table follows this counter: it is bumped when editing
    // starts or ends and when the active action's inputs change.
    val tableVersion = KVar(0)
    // Any change of the edit row, including to or from null, redraws the table.
    editAtIndex.addListener { _, _ -> tableVersion.value++ }
    workflow.addListener { old, new ->
        val idx = activeActionIdx.value
        // Only a change to the active action's inputs bumps the counter. For example, editing the
        // inputs of action 0 while tab 0 is shown redraws the table, but a role or name change
        // does not.
        if (old.actions?.getOrNull(idx)?.inputs != new.actions?.getOrNull(idx)?.inputs) tableVersion.value++
    }
    val name = KVar(initial.name.orEmpty())
    // This mutates the current value in place, so no workflow listener fires and the table is not
    // redrawn.
    name.addListener { _, n -> workflow.value.name = n }
    // Every action needs a role; checked on the workflow, as the role fields of other tabs are gone.
    formCtrl.withValidation { workflow.value.actions.orEmpty().none { it.role.isNullOrBlank() } }
    div(fomantic.ui.form).new {
        formInput(i18n("ui.forms.system.workflowForm.name", "Name"), null, true, name, "workflow-name").with(formCtrl)
        // The whole tab is redrawn when the active index changes, rebuilding the role and
        // translation KVars for that action.
        render(activeActionIdx) { WorkflowActionTab(workflow, activeActionIdx, editAtIndex, formCtrl, tableVersion)(this, it) }
        button(fomantic.ui.primary.button.id("workflow-save")).i18nText("ui.forms.system.workflowForm.save", "Speichern").on.click {
            // Invalid forms stay open without saving; onDone runs only after the save.
            if (formCtrl.isValid()) {
                db().workflows.save(workflow.value)
                onDone()
            }
        }
        button(fomantic.ui.button).i18nText("ui.forms.system.workflowForm.cancel", "Abbrechen").on.click { onDone() }
    }
}

/**
 * The tab of the action at the rendered index: the tab menu (with add-action), the role name and
 * its translations (saved through [TranslationCopier]), then the inputs table and the advanced
 * options of [AdvancedOptionsRenderer], re-rendered on [tableVersion].
 */
internal class WorkflowActionTab(
    private val workflow: KVar<Workflow>,
    private val activeActionIdx: KVar<Int>,
    private val editAtIndex: KVar<Int?>,
    private val formCtrl: FormControl,
    private val tableVersion: KVar<Int>,
) : (ElementCreator<Element>, Int) -> Unit {
    /**
     * The edit row is cleared before switching, so an index opened in one action never opens the
     * same row in another.
     */
    private fun select(idx: Int) {
        editAtIndex.value = null
        activeActionIdx.value = idx
    }

    override fun invoke(creator: ElementCreator<Element>, idx: Int) {
        val actions = workflow.value.actions.orEmpty()
        creator.div(fomantic.ui.top.attached.tabular.menu).new {
            actions.forEachIndexed { i, action ->
                a(fomantic.item.active(i == idx)).text(action.role?.ifBlank { null } ?: "${i + 1}").on.click { select(i) }
            }
            // element(), not a(): a() sets its attributes after creating the element, and Kweb then
            // keeps the id JSON-quoted, so listeners on an a() with an id never attach.
            element("a", fomantic.item.id("workflow-add-action")) {
                i(fomantic.plus.icon)
                span().i18nText("ui.forms.system.workflowForm.addAction", "Aktion hinzufügen")
            }.on.click {
                // The actions as they are now: the list read at render time lacks inputs added since.
                val current = workflow.value.actions.orEmpty()
                // The new action starts with an empty role, so the form's validation blocks saving
                // until a role is typed.
                workflow.value = workflow.value.copy(actions = current + WorkflowAction(role = ""))
                // current.size is the index of the action just appended.
                select(current.size)
            }
        }
        // If idx is past the actions, only the menu is drawn.
        val action = actions.getOrNull(idx) ?: return
        creator.div(fomantic.ui.bottom.attached.segment).new {
            val role = KVar(action.role.orEmpty())
            // The role is set on the action inside the current value in place; this does not
            // notify workflow listeners, so the tab label only updates on a later redraw.
            role.addListener { _, r -> workflow.value.actions?.get(idx)?.role = r }
            formInput(i18n("ui.forms.system.workflowForm.role", "Rolle"), null, true, role, "workflow-role")

            val showRoleTranslations = KVar(false)
            // There is one KVar per supported locale, keyed by its ISO-2 browser language and
            // starting from the stored translation or empty.
            val roleTranslations = supportedLocales.associate { it.browserLanguageIso2 to KVar(action.roleTranslations?.get(it.browserLanguageIso2).orEmpty()) }
            roleTranslations.values.forEach {
                // Any change in any language rebuilds the whole translations map from all KVars
                // and assigns a new Workflow.
                it.addListener { _, _ -> workflow.value = workflow.value.modifyWorkflowActionWithIndex(idx, TranslationCopier(FilledTranslations(roleTranslations))) }
            }
            div(fomantic.field).new {
                a().on.click(RoleTranslationsToggleClick(showRoleTranslations)).new { RoleTranslationsHeader(showRoleTranslations)(this) }
                render(showRoleTranslations) { if (it) div(fomantic.ui.three.column.grid).new { RoleTranslationRows(roleTranslations)(this) } }
            }

            h4(fomantic.ui.dividing.header).i18nText("ui.forms.system.workflowForm.inputs", "Eingaben")
            // The inputs area is rebuilt on every counter bump, passing the edit row current at
            // that moment.
            render(tableVersion) { AdvancedOptionsRenderer(workflow, activeActionIdx, formCtrl, editAtIndex)(this, editAtIndex.value) }
        }
    }
}

/** The non-blank texts of translation KVars by language; blank ones are dropped. */
internal object FilledTranslations : (Map<String, KVar<String>>) -> Map<String, String> {
    /**
     * For example, {de:"Prüfer", en:" "} gives {de:"Prüfer"}, since blank values are dropped after
     * reading each KVar.
     */
    override fun invoke(values: Map<String, KVar<String>>) = values.mapValues { it.value.value }.filterValues { it.isNotBlank() }
}
