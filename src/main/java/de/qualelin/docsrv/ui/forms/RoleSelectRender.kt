/*
 * Decides which workflow roles the current browser may sign in, and renders the key and role
 * dropdowns of the sign form. SignableRoles keeps an action only if it passes three checks:
 * anonymity, the submission limit and the instance list. RoleSelectRender builds those checks from
 * the configured hostname and from whether the browser is logged in. It narrows the given role
 * options to the signable roles and writes choices back into the key and role KVars.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.authenticatedUser
import de.qualelin.docsrv.model.db
import de.qualelin.lib.model.PrivatePublicKeyPair
import kweb.ElementCreator
import kweb.div
import kweb.label
import kweb.new
import kweb.option
import kweb.plugins.fomanticUI.fomantic
import kweb.select
import kweb.state.KVar
import kweb.util.json
import org.litote.kmongo.eq
import org.litote.kmongo.findOne

internal const val SIGN_KEY_SELECT_ID = "sign-key"
internal const val SIGN_ROLE_SELECT_ID = "sign-role"

/**
 * The roles of a document's workflow a browser may sign in: an [anonymous] browser only where the
 * action allows anonymous submissions; no role that already has `maxSubmissions` signatures; and,
 * where `instancesThatAreAllowedToSign` names instances, only if it names [hostname].
 */
class SignableRoles(private val hostname: String?, private val anonymous: Boolean) : (Document) -> List<WorkflowAction> {
    override fun invoke(doc: Document): List<WorkflowAction> = doc.workflow?.actions.orEmpty().filter { action ->
        val permissions = action.permissions
        // Null means no limit. With maxSubmissions 1 and one signature of the role, 1 < 1 fails
        // and the role is dropped.
        val max = permissions?.maxSubmissions
        // A missing or empty instance list admits every host; otherwise the configured hostname
        // must be in it.
        val instances = permissions?.instancesThatAreAllowedToSign
        (!anonymous || permissions?.allowAnonymousSubmissions == true) &&
            (max == null || doc.signatures.orEmpty().count { it.role == action.role } < max) &&
            (instances.isNullOrEmpty() || hostname in instances)
    }
}

/** The key and role dropdowns of the sign form; the roles offered are the [SignableRoles] of [doc]. */
class RoleSelectRender(
    private val roleOptions: Map<String?, String>?,
    private val keyState: KVar<PrivatePublicKeyPair?>,
    private val keyOptions: Map<String?, String>,
    private val role: KVar<WorkflowAction?>,
    private val doc: Document,
) {
    fun renderAsk(creator: ElementCreator<*>, key: PrivatePublicKeyPair, selectedFp: String?) {
        // A browser without an authenticated user counts as anonymous.
        val signable = SignableRoles(creator.db().currentConfig.hostname, creator.browser.authenticatedUser == null)(doc)
        // An explicit fingerprint wins over the key's own. A choice is looked up again by
        // fingerprint, and one not found sets the key to null.
        creator.dropdown(SIGN_KEY_SELECT_ID, "ui.forms.documentForms.key", "Schlüssel", keyOptions, selectedFp ?: key.publicKeyFp) { fp ->
            keyState.value = creator.db().keys.findOne(PrivatePublicKeyPair::publicKeyFp eq fp)
        }
        // Options keep their own labels but are kept only for signable role names, so a null
        // roleOptions map gives an empty role dropdown.
        val offered = roleOptions.orEmpty().filterKeys { name -> signable.any { it.role == name } }
        // Picking a name selects the first signable action with that role; the empty choice
        // matches none and clears the role.
        creator.dropdown(SIGN_ROLE_SELECT_ID, "ui.forms.documentForms.role", "Rolle", offered, role.value?.role) { name ->
            role.value = signable.firstOrNull { it.role == name }
        }
    }

    /** A labelled select of [options] (value to text) with an empty first choice. */
    private fun ElementCreator<*>.dropdown(
        id: String, labelKey: String, labelDefault: String,
        options: Map<String?, String>, selected: String?, onSelect: (String) -> Unit,
    ) = div(fomantic.ui.field).new {
        label().i18nText(labelKey, labelDefault)
        val select = select(fomantic.ui.fluid.dropdown + ("id" to id.json)) {
            option(mapOf("value" to "".json)).text("–")
            // Entries keyed by null are skipped, so they never appear as a choice.
            options.forEach { (value, text) -> if (value != null) option(mapOf("value" to value.json)).text(text) }
        }
        // The initial selection is set before the listener is attached, so onSelect runs only for
        // later changes.
        select.value = KVar(selected ?: "")
        select.value.addListener { _, value -> onSelect(value) }
    }
}
