/*
 * Signs and verifies document signatures with RSA over SHA-256. Signing and verifying build the
 * same canonical bytes from the document id and the signature's fields. Any change to those
 * fields, or to their order in canonicalText, therefore makes stored signatures fail to verify.
 * Keys arrive as base64 PKCS#8 private and X.509 public encodings.
 */
package de.qualelin.docsrv.model

import com.google.gson.Gson
import de.qualelin.lib.model.PrivatePublicKeyPair
import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64

/**
 * The signed text: document id, the signed attachment, role, signer label, inputs and time as a
 * JSON array, so no value can run into the next.
 */
private fun Document.canonicalText(sig: Signature): ByteArray = Gson().toJson(listOf(
    _id, sig.attachmentId, sig.role, sig.signerLabel, sig.inputs?.map { listOf(it.name, it.value, it.checked) }, sig.signedAt?.toString()
)).toByteArray()

/**
 * A new instance per call, because java.security.Signature objects hold state and are not meant to
 * be shared between threads.
 */
private fun rsa() = java.security.Signature.getInstance("SHA256withRSA")

/**
 * Signs the document's current attachment in [role] for [signerLabel] with the inputs [results]
 * (nulls dropped) using the private key of [key]. The time is cut to milliseconds, as MongoDB
 * stores it, so the signature still verifies after a round trip.
 */
fun Document.makeSignature(key: PrivatePublicKeyPair, role: String?, results: List<WorkflowInputResult?>?, signerLabel: String): Signature {
    // The signature field stays null until it is set below; the canonical text leaves out
    // publicKeyFp and the signature itself. attachmentId is the document's attachment at signing
    // time.
    val sig = Signature(role, signerLabel, results?.filterNotNull(), key.publicKeyFp, Instant.now().truncatedTo(ChronoUnit.MILLIS), attachmentId)
    val privateKey = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(key.privateKey)))
    sig.signature = Base64.getEncoder().encodeToString(rsa().apply { initSign(privateKey); update(canonicalText(sig)) }.sign())
    return sig
}

/** True if [sig] was made over this document with the private key of [key]; false without a key. */
fun Document.verifySignature(sig: Signature, key: PrivatePublicKeyPair?): Boolean = runCatching {
    // A null key, bad base64, a wrong key type or a mismatch all end in false through runCatching.
    val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(key!!.publicKey)))
    rsa().apply { initVerify(publicKey); update(canonicalText(sig)) }.verify(Base64.getDecoder().decode(sig.signature))
}.getOrDefault(false)
