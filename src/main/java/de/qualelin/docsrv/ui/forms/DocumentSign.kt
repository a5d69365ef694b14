package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.ReceiptMailSubscription
import de.qualelin.docsrv.model.Signature
import de.qualelin.docsrv.model.WorkflowInputKind
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.ui.getOrDetectBrowserLanguage
import de.qualelin.docsrv.ui.document.SignatureValidationCache
import kweb.ElementCreator
import org.litote.kmongo.save
import unnamed.documentWasSignedMail
import unnamed.normalizeMailLanguage
import java.util.Locale

/** Persists the added signature, records receipt mail subscriptions and notifies the receipt mail receivers. */
fun signDocument(
    currentDoc: Document,
    addedSignature: Signature,
    creator: ElementCreator<*>,
    onSignFunc: (Document, Signature) -> Unit,
    currentReloadAfterSign: Boolean
) {
    currentDoc.signatures = (currentDoc.signatures ?: listOf()) + addedSignature
    // Mail addresses entered into receipt mail inputs are stored as subscriptions,
    // keyed case-insensitively and tagged with the current browser language.
    val subscriberLocale = normalizeMailLanguage(getOrDetectBrowserLanguage(creator.browser))
    // Without a workflow or ReceiptMail inputs this is empty, so no subscriptions are stored and
    // no mails are sent.
    val mailReceiverNames = currentDoc.workflow?.actions?.flatMap { action ->
        action.inputs?.filter { it.kind == WorkflowInputKind.ReceiptMail }?.map { it.name } ?: listOf()
    } ?: listOf()
    val newPickedMails = addedSignature.inputs
        ?.filter { mailReceiverNames.contains(it.name) }
        ?.mapNotNull { it.value?.trim() }
        ?.filter { it.isNotBlank() }
        ?: listOf()
    val currentSubs = (currentDoc.receiptMailSubscriptions ?: listOf()).associateBy { it.mail.lowercase() }.toMutableMap()
    newPickedMails.forEach { mail ->
        currentSubs[mail.lowercase()] = ReceiptMailSubscription(mail, subscriberLocale.language.lowercase())
    }
    currentDoc.receiptMailSubscriptions = currentSubs.values.toList()
    creator.db().documents.save(currentDoc)
    // Drop cached validation results so the next render re-runs verification.
    currentDoc._id?.let { SignatureValidationCache.invalidate(it) }
    // Receivers come from every signature on the document, not only the new one, so each earlier
    // receipt address is mailed again on every signing; blank entries are skipped and addresses
    // trimmed, as for the subscriptions above.
    val allMailReceivers = currentDoc.signatures?.flatMap { signature ->
        signature.inputs?.filter { mailReceiverNames.contains(it.name) }?.mapNotNull { it.value?.trim() } ?: listOf()
    }?.filter { it.isNotBlank() }?.distinct()
    allMailReceivers?.forEach { to ->
        // Use the recipient's remembered language if known, otherwise
        // fall back to the current session's browser locale.
        val remembered = currentDoc.receiptMailSubscriptions?.firstOrNull { it.mail.equals(to, ignoreCase = true) }
        val receiptLocale = remembered?.language?.let { normalizeMailLanguage(Locale(it)) } ?: subscriberLocale
        // Without an outbound mail configuration, no receipt mail is sent.
        creator.db().currentConfig.outboundMail?.let {
            documentWasSignedMail(
                it,
                to,
                currentDoc.url!!,
                receiptLocale
            )
        }
    }
    onSignFunc(currentDoc, addedSignature)
    // The reload runs last so the callback sees the saved document first.
    if (currentReloadAfterSign) {
        // Remember which document was just signed across the page reload.
        creator.browser.callJsFunction("sessionStorage.setItem('lastSignedDocId', '${currentDoc._id}'); location.reload();")
    }
}
