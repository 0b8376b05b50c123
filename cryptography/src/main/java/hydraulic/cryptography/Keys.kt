package hydraulic.cryptography

import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.edec.EdECObjectIdentifiers
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.RSAKeyParameters
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters
import org.bouncycastle.crypto.util.PrivateKeyFactory
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.math.ec.FixedPointCombMultiplier
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

/**
 * Turns encoded keys into the JDK's own key objects (RSA, EC and Ed25519), so keys read from files,
 * derived from root entropy or made by BouncyCastle all compare, encode and sign alike.
 */
internal object Keys {
    /** A BouncyCastle provider for the password-based ciphers the JDK lacks; never registered globally. */
    val bouncyCastle = BouncyCastleProvider()

    /**
     * Goes through the DER encoding, so any PrivateKeyInfo of a supported algorithm becomes the
     * JDK's key class.
     */
    fun privateKey(info: PrivateKeyInfo): PrivateKey =
        factory(info.privateKeyAlgorithm.algorithm).generatePrivate(PKCS8EncodedKeySpec(info.encoded))

    fun publicKey(info: SubjectPublicKeyInfo): PublicKey =
        factory(info.algorithm.algorithm).generatePublic(X509EncodedKeySpec(info.encoded))

    /** The public half of [key], worked out from the private key alone. */
    fun publicKeyOf(key: PrivateKey): PublicKey {
        // encoded is null for keys that don't export their material, and those fail here.
        val encoded = key.encoded ?: throw UnrecognizedCryptographicFormatException("The private key can't be read, so its public key must come from a certificate.")
        // The public key is rebuilt from the private parameters: RSA from modulus and public
        // exponent, EC as d·G on the key's curve, Ed25519 by its own derivation.
        val public = when (val params = PrivateKeyFactory.createKey(encoded)) {
            is RSAPrivateCrtKeyParameters -> RSAKeyParameters(false, params.modulus, params.publicExponent)
            is ECPrivateKeyParameters -> ECPublicKeyParameters(FixedPointCombMultiplier().multiply(params.parameters.g, params.d), params.parameters)
            is Ed25519PrivateKeyParameters -> params.generatePublicKey()
            else -> throw UnrecognizedCryptographicFormatException("Can't work out the public key of a ${key.algorithm} private key.")
        }
        // Round-tripped through SubjectPublicKeyInfo so the result is a JDK key that equals one
        // loaded from a file.
        return publicKey(SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(public))
    }

    /** The JCA signature algorithm used with [key]: SHA-256 based for RSA and ECDSA. */
    fun signatureAlgorithm(key: PrivateKey): String = when (key.algorithm) {
        "RSA" -> "SHA256withRSA"
        "EC" -> "SHA256withECDSA"
        "EdDSA", "Ed25519" -> "Ed25519"
        else -> throw IllegalArgumentException("Unsupported signing key algorithm ${key.algorithm}")
    }

    /**
     * Only these three OIDs are read; any other, such as Ed448 or DSA, is reported as an
     * unrecognized format.
     */
    private fun factory(oid: ASN1ObjectIdentifier): KeyFactory = KeyFactory.getInstance(
        when (oid) {
            PKCSObjectIdentifiers.rsaEncryption -> "RSA"
            X9ObjectIdentifiers.id_ecPublicKey -> "EC"
            EdECObjectIdentifiers.id_Ed25519 -> "Ed25519"
            else -> throw UnrecognizedCryptographicFormatException("Unsupported key algorithm $oid")
        }
    )
}
