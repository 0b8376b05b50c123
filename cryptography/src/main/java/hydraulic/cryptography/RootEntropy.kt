package hydraulic.cryptography

import org.bouncycastle.asn1.x9.ECNamedCurveTable
import org.bouncycastle.crypto.AsymmetricCipherKeyPair
import org.bouncycastle.crypto.digests.SHAKEDigest
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.generators.ECKeyPairGenerator
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator
import org.bouncycastle.crypto.params.Argon2Parameters
import org.bouncycastle.crypto.params.ECKeyGenerationParameters
import org.bouncycastle.crypto.params.ECNamedDomainParameters
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters
import org.bouncycastle.crypto.util.PrivateKeyInfoFactory
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.KeyPair
import java.security.SecureRandom
import java.security.SecureRandomSpi
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 256 random bits from which every signing key of an app is derived, plus the time they were made
 * (a second's precision). Written down as BIP-39 English words: unencrypted with a checksum, or
 * encrypted with a passphrase (Argon2id, then AES-256-GCM). The app name is bound into either form,
 * so words made for one app don't parse as another's.
 */
class RootEntropy private constructor(private val entropy: ByteArray, val creationDate: OffsetDateTime) {
    /** What a derived key is: [algorithm] "RSA", "EC" (NIST P-[keySize]) or "Ed25519", and a [keyName] that tells apart keys of the same kind. */
    interface DeterministicKeySpec {
        val keySize: Int
        val algorithm: String
        val keyName: String
    }

    /** The key pair for [spec]: the same root and spec always give the same pair. */
    fun deriveKeyPairFromRoot(spec: DeterministicKeySpec): KeyPair {
        // The label keeps keys apart: a different algorithm, size or name, e.g.
        // "RSA/2048/signing", gives an unrelated stream.
        val random = DeterministicRandom(entropy, "${spec.algorithm}/${spec.keySize}/${spec.keyName}")
        val pair: AsymmetricCipherKeyPair = when (spec.algorithm) {
            "RSA" -> RSAKeyPairGenerator().run {
                // Public exponent 65537, prime-test certainty 128. Derived keys stay the same only
                // while the generator draws the same bytes in the same order.
                init(RSAKeyGenerationParameters(BigInteger.valueOf(65537), random, spec.keySize, 128))
                generateKeyPair()
            }
            "EC" -> ECKeyPairGenerator().run {
                val curve = ECNamedCurveTable.getOID("P-${spec.keySize}") ?: throw IllegalArgumentException("No NIST curve of ${spec.keySize} bits")
                // Named domain parameters make the encoded keys name the curve by OID.
                init(ECKeyGenerationParameters(ECNamedDomainParameters(curve, ECNamedCurveTable.getByOID(curve)), random))
                generateKeyPair()
            }
            "Ed25519" -> Ed25519KeyPairGenerator().run {
                init(Ed25519KeyGenerationParameters(random))
                generateKeyPair()
            }
            else -> throw IllegalArgumentException("Unsupported key algorithm ${spec.algorithm}")
        }
        return KeyPair(
            Keys.publicKey(SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(pair.public)),
            Keys.privateKey(PrivateKeyInfoFactory.createPrivateKeyInfo(pair.private))
        )
    }

    /** The root as a line of words, encrypted with [passphrase] unless it is null. */
    fun toWords(passphrase: String?, appName: String): String {
        // Header: the format byte, then the low 32 bits of the creation time; parse reads them
        // back unsigned.
        val header = ByteBuffer.allocate(HEADER_SIZE).put(if (passphrase == null) PLAIN else ENCRYPTED)
            .putInt(creationDate.toEpochSecond().toInt()).array()
        val body = if (passphrase == null) {
            // Plain form: 5 + 32 + 4 = 41 bytes, 328 bits, so 30 words with 2 padding bits.
            entropy + checksum(appName, header + entropy)
        } else {
            // A fresh salt each call gives different words each time. Encrypted form: 5 + 16 + 32
            // + 16 = 69 bytes, so 51 words with 9 padding bits.
            val salt = ByteArray(SALT_SIZE).also { SecureRandom().nextBytes(it) }
            salt + cipher(Cipher.ENCRYPT_MODE, passphrase, salt, appName, header).doFinal(entropy)
        }
        return Words.encode(header + body)
    }

    companion object {
        private const val PLAIN: Byte = 1
        private const val ENCRYPTED: Byte = 2
        private const val HEADER_SIZE = 5   // format byte, creation time as unsigned epoch seconds
        private const val ENTROPY_SIZE = 32
        private const val CHECKSUM_SIZE = 4
        private const val SALT_SIZE = 16
        private const val TAG_SIZE = 16

        /** New root entropy from the system's secure random source, created now. */
        fun generate(): RootEntropy = RootEntropy(
            ByteArray(ENTROPY_SIZE).also { SecureRandom().nextBytes(it) },
            OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS)
        )

        /**
         * Reads words written by [toWords]. Throws [CryptographicFiles.PasswordRequiredException] when
         * they are encrypted and [passphrase] is missing or wrong (a passphrase given for unencrypted
         * words is ignored), and [UnrecognizedCryptographicFormatException] when they aren't root
         * entropy for [appName] (an unknown or mistyped word, a wrong count).
         */
        fun parse(words: String, passphrase: String?, appName: String): RootEntropy {
            // Case and spacing are ignored: words are compared lowercased and joined by single
            // spaces.
            val given = words.trim().lowercase().split(Regex("\\s+"))
            // decode gives words times 11 over 8 bytes, rounded down: 30 words give 41, 51 give
            // 70, so copyOf below cuts the surplus.
            val bytes = Words.decode(given)
            val size = when (bytes.firstOrNull()) {
                PLAIN -> HEADER_SIZE + ENTROPY_SIZE + CHECKSUM_SIZE
                ENCRYPTED -> HEADER_SIZE + SALT_SIZE + ENTROPY_SIZE + TAG_SIZE
                else -> throw UnrecognizedCryptographicFormatException("These words aren't a root key.")
            }
            // Re-encoding checks the word count and that the padding bits are zero.
            if (Words.encode(bytes.copyOf(size)) != given.joinToString(" "))
                throw UnrecognizedCryptographicFormatException("The root key has the wrong number of words.")
            val header = bytes.copyOf(HEADER_SIZE)
            val created = OffsetDateTime.ofInstant(Instant.ofEpochSecond(ByteBuffer.wrap(header, 1, 4).int.toUInt().toLong()), ZoneOffset.UTC)
            val entropy = if (bytes[0] == PLAIN) {
                val entropy = bytes.copyOfRange(HEADER_SIZE, HEADER_SIZE + ENTROPY_SIZE)
                // The checksum covers the header too, so a changed creation time fails here.
                if (!checksum(appName, header + entropy).contentEquals(bytes.copyOfRange(HEADER_SIZE + ENTROPY_SIZE, size)))
                    throw UnrecognizedCryptographicFormatException("The root key's checksum doesn't match: a word may be mistyped.")
                entropy
            } else {
                if (passphrase == null) throw CryptographicFiles.PasswordRequiredException("The root key is encrypted: a passphrase is required.")
                val salt = bytes.copyOfRange(HEADER_SIZE, HEADER_SIZE + SALT_SIZE)
                try {
                    // A wrong passphrase, a changed header and a different app name all fail the
                    // GCM tag check alike.
                    cipher(Cipher.DECRYPT_MODE, passphrase, salt, appName, header).doFinal(bytes, HEADER_SIZE + SALT_SIZE, ENTROPY_SIZE + TAG_SIZE)
                } catch (e: GeneralSecurityException) {
                    throw CryptographicFiles.PasswordRequiredException("The passphrase for the root key is wrong.", e)
                }
            }
            return RootEntropy(entropy, created)
        }

        /**
         * A zero byte ends the app name, then comes the data; the first 4 bytes of its SHA-256 are
         * kept.
         */
        private fun checksum(appName: String, data: ByteArray) =
            (appName.toByteArray() + 0 + data).sha256().copyOf(CHECKSUM_SIZE)

        /** AES-256-GCM with key and nonce from Argon2id over the passphrase; app name and header are authenticated. */
        private fun cipher(mode: Int, passphrase: String, salt: ByteArray, appName: String, header: ByteArray): Cipher {
            // Argon2id yields 44 bytes: the first 32 are the AES-256 key, the last 12 the GCM
            // nonce.
            val keyAndNonce = ByteArray(32 + 12)
            Argon2BytesGenerator().apply {
                // 64 MiB of memory, 3 passes, one lane; changing any of these makes existing
                // encrypted words unreadable.
                init(Argon2Parameters.Builder(Argon2Parameters.ARGON2_id).withVersion(Argon2Parameters.ARGON2_VERSION_13)
                    .withSalt(salt).withMemoryAsKB(64 * 1024).withIterations(3).withParallelism(1).build())
            }.generateBytes(passphrase.toByteArray(), keyAndNonce)
            return Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(mode, SecretKeySpec(keyAndNonce, 0, 32, "AES"), GCMParameterSpec(TAG_SIZE * 8, keyAndNonce, 32, 12))
                updateAAD(appName.toByteArray() + 0 + header)
            }
        }
    }

    /** Bytes as BIP-39 English words, 11 bits a word, the last word padded with zero bits. */
    private object Words {
        private val list: List<String> by lazy {
            val text = RootEntropy::class.java.getResourceAsStream("/en-mnemonic-word-list.txt")?.use { it.readBytes().decodeToString() }
                ?: error("The BIP-39 word list is missing from the classpath")
            // BIP-39 has exactly 2048 words, one per 11-bit value.
            text.lines().filter { it.isNotBlank() }.also { check(it.size == 2048) }
        }
        private val index: Map<String, Int> by lazy { list.withIndex().associate { it.value to it.index } }

        /**
         * Word count is the bit count over 11, rounded up; bits past the end read as zero.
         */
        fun encode(bytes: ByteArray): String = (0 until (bytes.size * 8 + 10) / 11).joinToString(" ") { w ->
            var value = 0
            for (bit in w * 11 until w * 11 + 11)
                value = (value shl 1) or (if (bit < bytes.size * 8) (bytes[bit / 8].toInt() shr (7 - bit % 8)) and 1 else 0)
            list[value]
        }

        fun decode(words: List<String>): ByteArray {
            val out = ByteArray(words.size * 11 / 8)
            words.forEachIndexed { w, word ->
                val value = index[word] ?: throw UnrecognizedCryptographicFormatException("'$word' isn't a root key word.")
                for (b in 0 until 11) {
                    val bit = w * 11 + b
                    // Bits past the last whole byte are dropped; re-encoding in parse catches any
                    // that were set.
                    if (bit / 8 < out.size && (value shr (10 - b)) and 1 == 1)
                        out[bit / 8] = (out[bit / 8].toInt() or (0x80 ushr (bit % 8))).toByte()
                }
            }
            return out
        }
    }

    /** An endless SHAKE256 stream over the root and a label: the only randomness key derivation sees. */
    private class DeterministicRandom(entropy: ByteArray, label: String) : SecureRandom(Spi(entropy, label), null) {
        private class Spi(entropy: ByteArray, label: String) : SecureRandomSpi() {
            private val shake = SHAKEDigest(256).apply {
                // The entropy is always 32 bytes, so the label starts at a fixed offset and can't
                // shift into it.
                val domain = "root entropy key derivation".toByteArray() + 0 + entropy + label.toByteArray()
                update(domain, 0, domain.size)
            }

            override fun engineNextBytes(bytes: ByteArray) {
                shake.doOutput(bytes, 0, bytes.size)
            }

            /**
             * Seeding would change the derived keys, so it is refused.
             */
            override fun engineSetSeed(seed: ByteArray) = throw UnsupportedOperationException()
            override fun engineGenerateSeed(numBytes: Int) = throw UnsupportedOperationException()
        }
    }
}
