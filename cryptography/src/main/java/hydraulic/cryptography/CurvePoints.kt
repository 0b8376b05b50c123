package hydraulic.cryptography

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import java.security.interfaces.EdECPublicKey

/** Raw encodings of curve points. */
object CurvePoints {
    /** The key's RFC 8032 encoding: 32 bytes for Ed25519, as Sparkle and other tools store public keys. */
    fun encodeRaw(key: EdECPublicKey): ByteArray = SubjectPublicKeyInfo.getInstance(key.encoded).publicKeyData.bytes
}
