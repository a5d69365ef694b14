/*
 * Renders the advanced options of the workflow action chosen by activeActionIdx: an inputs table,
 * an anonymous-submission checkbox, a maximum-submissions field and a multi-select of instances
 * allowed to sign. Each control is bound to its own fresh KVar seeded from that action's
 * permissions, and a listener or select handler carries edits back into workflow. The seeds are
 * read from workflow.value once per call, so each rerender starts from the stored values.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.Workflow
import de.qualelin.docsrv.model.WorkflowActionPermissions
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.dropdownWithUserAddition
import de.qualelin.docsrv.ui.formInput
import de.qualelin.docsrv.ui.with
import de.qualelin.docsrv.ui.withStyle
import kweb.Element
import kweb.ElementCreator
import kweb.div
import kweb.h4
import kweb.label
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.table

internal class AdvancedOptionsRenderer(
    private val workflow: KVar<Workflow>,
    private val activeActionIdx: KVar<Int>,
    private val formCtrl: FormControl,
    private val editAtIndex: KVar<Int?>,
) : (ElementCreator<Element>, Int?) -> Unit {

    /**
     * selectedIdx is used only by InputsTable; all other controls follow activeActionIdx.
     */
    override fun invoke(creator: ElementCreator<Element>, selectedIdx: Int?) {
        creator.table(fomantic.ui.table.very.basic.table).new {
            InputsTable(workflow, activeActionIdx, selectedIdx, editAtIndex)(this)
        }

        creator.h4(fomantic.ui.dividing.header).i18nText("ui.forms.system.workflowForm.advancedOptions", "Erweiterte Optionen")

        // Make sure the active action carries a permissions object before its fields are bound
        if (workflow.value.actions?.get(activeActionIdx.value)?.permissions == null) {
            workflow.value.actions?.get(activeActionIdx.value)?.let {
                it.permissions = WorkflowActionPermissions()
            }
        }

        // A missing actions list or permissions flag seeds the checkbox as unchecked, and because
        // this KVar is local, edits reach workflow only through AnonymousSubmissionToggle.
        KVar(workflow.value.actions?.get(activeActionIdx.value)?.permissions?.allowAnonymousSubmissions ?: false).let { allowAnonymousSubmission ->
            allowAnonymousSubmission.addListener(
                AnonymousSubmissionToggle(workflow, activeActionIdx)
            )

            creator.div(fomantic.ui.field).new {
                AnonymousSubmissionCheckbox(allowAnonymousSubmission)(this)
            }
        }

        // The limit is edited as text: a stored 5 shows as "5", and null shows as an empty field.
        KVar(workflow.value.actions?.get(activeActionIdx.value)?.permissions?.maxSubmissions?.toString() ?: "").let { maxSubmissions ->
            maxSubmissions.addListener(MaxSubmissionsChange(workflow, activeActionIdx))

            creator.formInput(i18n(creator, "ui.forms.system.workflowForm.maxNumberOfSignatures", "Maximale Anzahl an Signaturen"), "", false, maxSubmissions)
                .with(formCtrl)
        }

        // Hosts are joined into one comma-separated string, e.g. [a, b] becomes "a,b"; the value
        // stays null when the actions list or the host list is missing.
        val instancesThatAreAllowed = workflow.value.actions?.get(activeActionIdx.value)?.permissions?.instancesThatAreAllowedToSign?.joinToString(",")
        // The only predefined option is this server's configured hostname, labelled with a
        // localized this-instance suffix.
        KVar(instancesThatAreAllowed).let { selInstances ->
            val allKnownInstances = mapOf(
                db(creator).currentConfig.hostname to (db(creator).currentConfig.hostname + " (" + i18n(creator, "ui.forms.system.workflowForm.allowedInstances.thisInstance", "Diese Instanz") + ")")
            )

            creator.div(fomantic.ui.field).new {
                label().i18nText("ui.forms.system.workflowForm.instancesThatAreAllowedToSign", "Signatur nur erlauben von")

                val selectHostDropdown = dropdownWithUserAddition(
                    allKnownInstances,
                    selInstances,
                    div(withStyle(fomantic.ui.fluid.multiple.search.selection.dropdown, "width: 100%"))
                )

                // Selection changes are handed to SignerListChange together with the workflow and
                // the action index it writes to.
                selectHostDropdown.onSelect(SignerListChange(workflow, activeActionIdx))
            }
        }
    }

}
