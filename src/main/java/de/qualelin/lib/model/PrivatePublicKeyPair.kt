package de.qualelin.lib.model

/** An RSA key pair of this instance: base64 X.509 public and PKCS#8 private key, named by [publicKeyFp]. */
data class PrivatePublicKeyPair(
    var _id: String? = null,
    var publicKeyFp: String? = null,
    var publicKey: String? = null,
    var privateKey: String? = null,
)
