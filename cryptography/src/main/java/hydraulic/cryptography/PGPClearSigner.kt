package hydraulic.cryptography

import org.bouncycastle.bcpg.ArmoredOutputStream
import org.bouncycastle.bcpg.BCPGOutputStream
import org.bouncycastle.bcpg.HashAlgorithmTags
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags
import org.bouncycastle.bcpg.sig.KeyFlags
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.io.SignerOutputStream
import org.bouncycastle.crypto.signers.DSADigestSigner
import org.bouncycastle.crypto.signers.ECDSASigner
import org.bouncycastle.crypto.signers.HMacDSAKCalculator
import org.bouncycastle.openpgp.PGPPrivateKey
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPSecretKey
import org.bouncycastle.openpgp.PGPSecretKeyRing
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.PGPSignatureGenerator
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator
import org.bouncycastle.openpgp.operator.PGPContentSigner
import org.bouncycastle.openpgp.operator.PGPContentSignerBuilder
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyConverter
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair
import org.bouncycastle.util.io.TeeOutputStream
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.security.KeyPair
import java.security.interfaces.ECPrivateKey
import java.time.Instant
import java.util.Date

/**
 * An OpenPGP signing key made from an EC (NIST P-256) [keyPair] with the user ID [userId] (e.g. an
 * e-mail address), created at [creationTime]. Signatures use SHA-256 and deterministic ECDSA, so
 * the same inputs always give the same public key text.
 */
class PGPClearSigner(keyPair: KeyPair, userId: String, creationTime: Instant) {
    /**
     * Holds the unprotected private key with the self-signed user ID; the public text, the secret
     * bytes and every signature come from it.
     */
    private val secretKey: PGPSecretKey

    init {
        require(keyPair.private is ECPrivateKey) { "PGP signing keys must be EC keys, not ${keyPair.private.algorithm}" }
        // The creation time is part of the key's fingerprint and of the self-signature, so a fixed
        // one keeps the public key text stable.
        val created = Date.from(creationTime)
        val pair = JcaPGPKeyPair(PublicKeyAlgorithmTags.ECDSA, keyPair, created)
        val hashed = PGPSignatureSubpacketGenerator().apply {
            setSignatureCreationTime(false, created)
            setKeyFlags(false, KeyFlags.CERTIFY_OTHER or KeyFlags.SIGN_DATA)
            setPreferredHashAlgorithms(false, intArrayOf(HashAlgorithmTags.SHA256))
        }.generate()
        // No encryptor is given, so the secret key is stored without a passphrase; the user ID is
        // self-signed with deterministic ECDSA.
        secretKey = PGPSecretKey(
            PGPSignature.POSITIVE_CERTIFICATION, pair, userId,
            BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1), hashed, null, DeterministicECDSA, null
        )
    }

    /** The public key with its user ID, ASCII-armoured, as apt's signed-by files and `gpg --import` take it. */
    val publicKeyText: String = armoured { PGPPublicKeyRing(listOf(secretKey.publicKey)).encode(it) }

    /** The unprotected secret key in OpenPGP binary form, as `gpg --import` takes it. */
    val privateKeyBytes: ByteArray get() = PGPSecretKeyRing(listOf(secretKey)).encoded

    /** [text] as a clear-signed message (the form of apt's InRelease files). */
    fun clearSign(text: String): String {
        val generator = PGPSignatureGenerator(DeterministicECDSA).apply {
            init(PGPSignature.CANONICAL_TEXT_DOCUMENT, secretKey.extractPrivateKey(null))
        }
        // The signed form has lines ending in CRLF without trailing blanks, and no final line break.
        val lines = text.removeSuffix("\n").split("\n").map { it.removeSuffix("\r") }
        // For example, "a " CR LF "b" LF is signed as "a" CR LF "b" and shown as "a " LF "b" LF.
        generator.update(lines.joinToString("\r\n") { it.trimEnd(' ', '\t') }.toByteArray())
        return armoured { out ->
            (out as ArmoredOutputStream).beginClearText(HashAlgorithmTags.SHA256)
            // The shown text keeps trailing blanks and ends with a line break before the signature
            // armour.
            out.write((lines.joinToString("\n") + "\n").toByteArray())
            out.endClearText()
            generator.generate().encode(BCPGOutputStream(out))
        }
    }

    private fun armoured(write: (OutputStream) -> Unit): String {
        val bytes = ByteArrayOutputStream()
        // No armour headers are written, and closing the stream through use writes the armour's
        // end before the bytes are read.
        ArmoredOutputStream.builder().clearHeaders().build(bytes).use(write)
        return bytes.toString(Charsets.UTF_8)
    }

    /** ECDSA with SHA-256 and RFC 6979 nonces: BouncyCastle's own PGP signers pick random ones. */
    private object DeterministicECDSA : PGPContentSignerBuilder {
        override fun build(signatureType: Int, privateKey: PGPPrivateKey): PGPContentSigner {
            // HMacDSAKCalculator gives RFC 6979 nonces, so equal key and data give equal
            // signatures.
            val signer = DSADigestSigner(ECDSASigner(HMacDSAKCalculator(SHA256Digest())), SHA256Digest())
            signer.init(true, BcPGPKeyConverter().getPrivateKey(privateKey))
            val digest = BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA256)
            // The content goes both to the signer and to a separate SHA-256 digest, whose value
            // the generator takes from getDigest.
            val stream = TeeOutputStream(SignerOutputStream(signer), digest.outputStream)
            return object : PGPContentSigner {
                override fun getOutputStream(): OutputStream = stream
                override fun getSignature(): ByteArray = signer.generateSignature()
                override fun getDigest(): ByteArray = digest.digest
                override fun getType() = signatureType
                override fun getHashAlgorithm() = HashAlgorithmTags.SHA256
                override fun getKeyAlgorithm() = PublicKeyAlgorithmTags.ECDSA
                override fun getKeyID() = privateKey.keyID
            }
        }
    }
}
