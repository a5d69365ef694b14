/*
 * Both forms give the same 40 lower-case hex characters, two per digest byte, zero-padded by %02x.
 */
package de.qualelin.lib

import java.security.MessageDigest

/** SHA-1 of the string's UTF-8 bytes, as lower-case hex. */
fun String.toSha1HexString(): String =
    MessageDigest.getInstance("SHA-1").digest(toByteArray()).joinToString("") { "%02x".format(it) }

@JvmName("sha1HexOf")
fun toSha1HexString(s: String): String = s.toSha1HexString()
