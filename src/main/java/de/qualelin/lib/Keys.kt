/*
 * Creates a fresh RSA 2048 key pair and keeps both keys as base64 text; the id and the fingerprint
 * receive the same hash, so a generated key's `_id` always equals its `publicKeyFp`.
 */
package de.qualelin.lib

import de.qualelin.lib.model.PrivatePublicKeyPair
import java.security.KeyPairGenerator
import java.util.Base64

/** A new RSA 2048 key pair; its fingerprint (and `_id`) is the SHA-1 hex of the base64 public key. */
fun generateKeyPair(): PrivatePublicKeyPair {
    val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    val b64 = Base64.getEncoder()
    val publicKey = b64.encodeToString(pair.public.encoded)
    val fp = toSha1HexString(publicKey)
    return PrivatePublicKeyPair(fp, fp, publicKey, b64.encodeToString(pair.private.encoded))
}
