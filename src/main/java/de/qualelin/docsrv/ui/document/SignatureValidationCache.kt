/*
 * Caches signature verification results per document, so pages do not verify every signature on
 * each render. An entry maps each signature value of a document to its result and is built on the
 * first query for that document. The key for each check is looked up by the signature's
 * fingerprint. Invalidating or clearing makes the next query rebuild from the document it is
 * given.
 */
package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.Signature
import de.qualelin.docsrv.model.mongoDb
import de.qualelin.docsrv.model.verifySignature
import java.util.concurrent.ConcurrentHashMap
import org.litote.kmongo.findOneById

/**
 * Remembers per document id whether each of its signatures verifies with the stored key of its
 * fingerprint. Signing drops the document's entry through [invalidate].
 */
object SignatureValidationCache {
    /**
     * Keys are document ids and inner keys are signature values, so two signatures with an equal
     * value share one result.
     */
    private val results = ConcurrentHashMap<String, Map<String?, Boolean>>()

    /**
     * A signature without a fingerprint, or with one that has no stored key, is verified with a
     * null key.
     */
    private fun verify(doc: Document, sig: Signature) = doc.verifySignature(sig, sig.publicKeyFp?.let { mongoDb.keys.findOneById(it) })

    fun isValid(doc: Document, sig: Signature): Boolean {
        // A document without an id is never cached; every call verifies again.
        val id = doc._id ?: return verify(doc, sig)
        // A signature not yet in the entry (added without invalidate) is checked on its own.
        return results.getOrPut(id) { doc.signatures.orEmpty().associate { it.signature to verify(doc, it) } }[sig.signature]
            ?: verify(doc, sig)
    }

    /**
     * Removing the entry is enough, because the next isValid rebuilds it from the document it is
     * given.
     */
    fun invalidate(id: String) { results.remove(id) }

    /** Drops every entry, e.g. after a key was deleted. */
    fun clear() = results.clear()
}
