/*
 * Computes SHA-512, SHA-1 and SHA-256 digests in one call each, getting a new MessageDigest every
 * call.
 */
package hydraulic.cryptography

import java.security.MessageDigest

/** One-call digests. */
object HashShortcuts {
    fun sha512(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-512").digest(bytes)
}

fun ByteArray.sha1(): ByteArray = MessageDigest.getInstance("SHA-1").digest(this)

fun ByteArray.sha256(): ByteArray = MessageDigest.getInstance("SHA-256").digest(this)
