/*
 * Validates sign-form fields and shows the result on the page. Each validator is a () -> Boolean
 * that computes a check, passes it to markField, and returns it. markField toggles the 'error'
 * class on the enclosing '.field' in the browser. ReceiptMailValidation also follows its creator's
 * cleanup, so that a removed field no longer counts.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.lib.model.PrivatePublicKeyPair
import kweb.ElementCreator
import kweb.state.KVar
import kweb.util.json

private val mailAddress = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

/** A receipt address may be left blank; otherwise it must look like a mail address. */
fun isValidReceiptMail(mail: String?): Boolean = mail.isNullOrBlank() || mailAddress.matches(mail.trim())

/** Id of the input [ReceiptMailField] renders for [prop], so its field can be marked. */
internal fun receiptMailInputId(prop: KVar<*>) = "receipt-mail-" + System.identityHashCode(prop)

/** Marks the field around the element [id] as error unless [ok]; answers [ok]. */
internal fun markField(creator: ElementCreator<*>, id: String, ok: Boolean): Boolean = ok.also {
    // Runs jQuery in the browser: with ok false, the second argument is true and 'error' is added;
    // with ok true, it is removed. The result is the same in both cases, so callers can chain it.
    creator.browser.callJsFunction("\$('#' + {}).closest('.field').toggleClass('error', {});", id.json, (!ok).json)
}

/** Checks a receipt mail input ([isValidReceiptMail]) and marks its field, while [creator] still shows it. */
class ReceiptMailValidation(private val result: KVar<WorkflowInputResult>, private val creator: ElementCreator<*>) : () -> Boolean {
    /** Cleared when a role change removes the field: an address the signer no longer sees holds nothing back. */
    private var shown = true

    init {
        // After cleanup, invoke no longer touches the browser and always answers true.
        creator.onCleanup(true) { shown = false }
    }

    /**
     * Because of the short-circuit, a cleared field is never marked and never blocks. Otherwise
     * the current value is checked and the field is marked from that check.
     */
    override fun invoke() = !shown || markField(creator, receiptMailInputId(result), isValidReceiptMail(result.value.value))
}

/** An instance key must be chosen. */
class KeyValidation(private val key: KVar<PrivatePublicKeyPair?>, private val creator: ElementCreator<*>) : () -> Boolean {
    override fun invoke() = markField(creator, SIGN_KEY_SELECT_ID, key.value != null)
}

/** A role must be chosen. */
class RoleValidation(private val role: KVar<WorkflowAction?>, private val creator: ElementCreator<*>) : () -> Boolean {
    override fun invoke() = markField(creator, SIGN_ROLE_SELECT_ID, role.value != null)
}

object DocumentSignFormHelper {
    /** Marks the anonymous signer's name field as error while the name is blank and the form has errors. */
    fun updateRequiredFieldHighlighting(
        formCtrl: FormControl,
        creator: ElementCreator<*>,
        anonymousSignerName: KVar<String>,
        anonymousNameInputId: String,
    ) {
        // The field counts as fine when a name is typed or when the form has no errors. For
        // example, a blank name with an empty errors list leaves the field unmarked, and the same
        // blank name with one error marks it.
        markField(creator, anonymousNameInputId, anonymousSignerName.value.isNotBlank() || formCtrl.errors.value.isEmpty())
    }
}
