package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.model.Workflow
import kweb.state.KVar

/**
 * The user has changed the input on the signer-list - a comma separated list of instances that are allowed to sign
 * in this part of the workflow (set to null if the input is empty)
 */
internal class SignerListChange(
    private val workflow: KVar<Workflow>,
    private val activeActionIdx: KVar<Int>,
) : ((String?) -> Unit) {
    override fun invoke(value: String?) {
        if (value.isNullOrEmpty()) {
            workflow.value.actions?.get(activeActionIdx.value)?.permissions?.instancesThatAreAllowedToSign = null
        } else {
            workflow.value.actions?.get(activeActionIdx.value)?.permissions?.instancesThatAreAllowedToSign =
                value.split(",").map { it.trim() }
        }
    }

}
