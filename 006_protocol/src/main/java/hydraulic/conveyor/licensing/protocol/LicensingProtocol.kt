/*
 * Holds a shared protobuf format and an Ed25519 public key decoded at file initialization.
 */
@file:UseSerializers(URISerializer::class, InstantSerializer::class)

package hydraulic.conveyor.licensing.protocol

import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

import kotlinx.serialization.UseSerializers
import kotlinx.serialization.protobuf.ProtoBuf

val licenseProtobufs: ProtoBuf = ProtoBuf {}

/**
 * A var, so any code can replace this key at runtime.
 */
var licensingPublicKey: PublicKey = decodePublicKey("MCowBQYDK2VwAyEAQFyTkwXyjFmjAhDgT2DLsaGXqdC9x9lfIXiWZ7Ug6h8=")

fun decodePublicKey(str: String): PublicKey {
    val keyBytes = Base64.getDecoder().decode(str)
    // Expects Base64 of an X.509-encoded key; malformed input throws.
    return KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(keyBytes))
}
