/*
 * Stamps a signature image into a document's PDF attachment and records the signature on the
 * document. The attachment is read again from the database so the stamp lands on the latest stored
 * version. The result is saved as a new file whose id is its SHA-1 hash, and the document is
 * repointed to it. The function then merges receipt-mail addresses from the signature's inputs
 * into the document's subscriptions, saves the document and invalidates its cache entry. Finally
 * it mails the collected addresses, calls onSignFunc and can reload the page.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.getForLocale
import de.qualelin.docsrv.insertSignatureIntoPDF
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.ReceiptMailSubscription
import de.qualelin.docsrv.model.Signature
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.WorkflowInputKind
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.getSessionLanguage
import de.qualelin.docsrv.ui.getOrDetectBrowserLanguage
import de.qualelin.docsrv.ui.document.SignatureValidationCache
import de.qualelin.lib.toSha1HexString
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kweb.ElementCreator
import de.qualelin.docsrv.logger
import org.litote.kmongo.findOneById
import org.litote.kmongo.save
import unnamed.documentWasSignedMail
import unnamed.normalizeMailLanguage

fun signDocument(
    creator: ElementCreator<*>,
    currentDoc: Document,
    currentFileObj: FileData,
    currentRole: WorkflowAction?,
    currentSignFile: FileData,
    signature: ImagePositionOnCanvas,
    addedSignature: Signature,
    onSignFunc: (Document, Signature) -> Unit,
    currentReloadAfterSign: Boolean
) {
    // Falls back to the caller's file object when no stored file has this id; the !! requires the
    // document to already have an attachment.
    val updatedFileOnDb = db(creator).files.findOneById(currentDoc.attachmentId!!) ?: currentFileObj
    val now = LocalDateTime.now()
    val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
    val formattedNow = now.format(formatter)
    // Holds the role text for the session language (falling back to the role name, and dropped if
    // blank) followed by the time, joined by three spaces. Without a role, only the time appears.
    val footer = listOfNotNull(
        currentRole?.roleTranslations.getForLocale(creator.browser.getSessionLanguage(), currentRole?.role)?.takeIf { it.isNotBlank() },
        formattedNow
    ).joinToString("   ")

    val newData = insertSignatureIntoPDF(
        updatedFileOnDb.base64Content!!,
        currentSignFile.base64Content!!,
        signature.x,
        signature.y,
        signature.sizeX,
        signature.sizeY,
        footer
    )
    // Because the id is derived from the content, identical stamped output gets the same id and is
    // saved over the same record.
    val newSha = newData.toSha1HexString()
    // Name and content type come from currentFileObj, not from the reloaded file.
    val updatedFile = FileData(newSha, currentFileObj.name, newData, currentFileObj.contentType)
    db(creator).files.save(updatedFile)
    
    val oldFileId = updatedFileOnDb._id
    currentDoc.attachmentId = newSha
    logger.info("[SIGN-MODAL] Signature added - oldFileId: $oldFileId, newFileId: $newSha")
    logger.info("[SIGN-MODAL] Updated document.attachmentId to: ${currentDoc.attachmentId}")
    
    currentDoc.signatures = (currentDoc.signatures ?: emptyList()) + addedSignature
    val browserLanguage = getOrDetectBrowserLanguage(creator.browser).normalizeMailLanguage()
    // Collects the names of ReceiptMail inputs across all actions. Signature inputs with these
    // names carry recipient addresses.
    val distributeToFields = currentDoc.workflow?.actions
        ?.flatMap { it.inputs?.filter { input -> input.kind == WorkflowInputKind.ReceiptMail }?.map { input -> input.name } ?: emptyList() }
        ?: emptyList()
    val newlyAddedDistributionMails = addedSignature.inputs
        ?.filter { it.name in distributeToFields }
        ?.mapNotNull { it.value?.trim() }
        ?.filter { it.isNotBlank() }
        ?: emptyList()
    val existingDistributionMails = currentDoc.receiptMailSubscriptions ?: emptyList()
    val mailsToLanguageMap = existingDistributionMails.associateBy { it.mail.lowercase() }.toMutableMap()
    newlyAddedDistributionMails.forEach { mail ->
        mailsToLanguageMap[mail.lowercase()] = ReceiptMailSubscription(mail, browserLanguage.language.lowercase())
    }
    currentDoc.receiptMailSubscriptions = mailsToLanguageMap.values.toList()
    db(creator).documents.save(currentDoc)
    // Runs after the save so later validation sees the document with the new signature.
    currentDoc._id?.let { SignatureValidationCache.invalidate(it) }
    logger.info("[SIGN-MODAL] Document ${currentDoc._id} saved to DB with attachmentId: ${currentDoc.attachmentId}")

    // Collects addresses from every signature, not just the new one, so earlier recipients are
    // mailed again on each signing; blank entries are skipped and addresses trimmed.
    val mails = currentDoc.signatures?.flatMap {
        it.inputs?.filter { f -> f.name in distributeToFields }?.mapNotNull { f -> f.value?.trim() } ?: emptyList()
    }
    logger.info("[SIGN-MODAL] Sending info mail to $mails")
    // The distinct check compares exact strings, while the language lookup ignores case.
    mails?.filter { it.isNotBlank() }?.distinct()?.forEach { mail ->
        val recipientLanguage = currentDoc.receiptMailSubscriptions
            ?.firstOrNull { it.mail.equals(mail, ignoreCase = true) }
            ?.language
            ?.let { Locale(it).normalizeMailLanguage() }
            ?: browserLanguage
        // When no outbound mail configuration exists, the loop sends nothing and logs nothing per
        // recipient.
        db(creator).currentConfig.outboundMail?.let { mailConf ->
            val mailSent = documentWasSignedMail(
                mailConf,
                mail,
                currentDoc.url!!,
                recipientLanguage
            )
            // A failed send is only logged. Later recipients are still tried and the saved
            // signature stays.
            if (mailSent) {
                logger.info("[SIGN-MODAL] ReceiptMail sent successfully to $mail for ${currentDoc.url}")
            } else {
                logger.warn("[SIGN-MODAL] ReceiptMail could not be sent to $mail for ${currentDoc.url}")
            }
        }
    }

    // Runs after all database writes and mail attempts.
    onSignFunc(currentDoc, addedSignature)
    
    // Only reload if reloadAfterSign is set to true
    if (currentReloadAfterSign) {
        // Stores the document id in sessionStorage before reloading so the reloaded page can read
        // it.
        creator.browser.callJsFunction("sessionStorage.setItem('lastSignedDocId', '${currentDoc._id}'); location.reload();")
    }
}
