/*
 * Tests RootEntropy's word form and its key derivation. The first test turns one generated root
 * into plain and passphrase-protected words, parses them back and checks each kind of rejection.
 * The second parses a fixed word line and compares short hashes of every derived public key with
 * pinned values, so any change to derivation fails here. Spec is also the key set the other tests
 * in this package derive from.
 */
package hydraulic.cryptography

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.security.interfaces.ECPublicKey
import java.security.interfaces.EdECPrivateKey
import java.security.interfaces.EdECPublicKey
import java.security.interfaces.RSAPublicKey
import java.time.OffsetDateTime

/** The specs the program derives its keys with. */
enum class Spec(override val keySize: Int, override val algorithm: String, override val keyName: String) : RootEntropy.DeterministicKeySpec {
    /**
     * keySize is part of the derivation label even where the generator ignores it: the Ed25519
     * spec derives from "Ed25519/255/Ed25519", so changing 255 changes that key.
     */
    PGP(256, "EC", "EC"), SPARKLE(255, "Ed25519", "Ed25519"), APPLE(2048, "RSA", "Apple RSA"), WINDOWS(4096, "RSA", "Windows RSA")
}

class RootEntropyTest {
    @Test
    fun `words round trip with and without a passphrase`() {
        val root = RootEntropy.generate()
        val key = root.deriveKeyPairFromRoot(Spec.PGP)
        val plain = root.toWords(null, "conveyor")
        val encrypted = root.toWords("correct horse", "conveyor")
        // The last pair gives a passphrase for plain words, which parse must ignore.
        for ((words, passphrase) in listOf(plain to null, encrypted to "correct horse", plain to "ignored")) {
            val parsed = RootEntropy.parse(words, passphrase, "conveyor")
            assertEquals(root.creationDate, parsed.creationDate)
            assertArrayEquals(key.private.encoded, parsed.deriveKeyPairFromRoot(Spec.PGP).private.encoded)
        }
        for (passphrase in listOf(null, "wrong"))
            assertThrows<CryptographicFiles.PasswordRequiredException> { RootEntropy.parse(encrypted, passphrase, "conveyor") }
        // The app name is authenticated by GCM, so another name fails decryption and is reported
        // as a wrong passphrase, not a format error.
        assertThrows<CryptographicFiles.PasswordRequiredException> { RootEntropy.parse(encrypted, "correct horse", "other app") }

        val words = plain.split(" ")
        // Plain words are 41 bytes in 30 words; the fourth word spans bits 33 to 43, across the
        // last time byte and the first entropy byte, so changing it breaks the checksum. The swap
        // always picks a different word.
        val mistyped = words.toMutableList().apply { this[3] = if (this[3] == "zoo") "abandon" else "zoo" }.joinToString(" ")
        // An extra word or a dropped first word fails the format byte or word-count check; an
        // unknown word fails in decoding.
        for (bad in listOf(mistyped, "$plain abandon", words.drop(1).joinToString(" "), plain.replace(words[0], "notaword")))
            assertThrows<UnrecognizedCryptographicFormatException> { RootEntropy.parse(bad, null, "conveyor") }
        // The checksum covers the app name, so another app's name rejects otherwise valid words.
        assertThrows<UnrecognizedCryptographicFormatException> { RootEntropy.parse(plain, null, "other app") }
    }

    @Test
    fun `derivation depends only on root and spec and stays the same across versions`() {
        val root = RootEntropy.parse(FIXED_ROOT, null, "conveyor")
        val keys = Spec.values().associateWith { root.deriveKeyPairFromRoot(it) }
        // Pinned: a change here would silently change every user's signing keys.
        assertEquals(OffsetDateTime.parse("2024-01-01T00:00:00Z"), root.creationDate)
        // Each value is the first 8 bytes of the SHA-256 of the encoded public key, in hex.
        assertEquals(PINNED, keys.mapValues { it.value.public.encoded.sha256().toHex() })
        assertArrayEquals(keys.getValue(Spec.APPLE).private.encoded, root.deriveKeyPairFromRoot(Spec.APPLE).private.encoded)

        // Same algorithm and size but another keyName gives another label, so the key must differ.
        val other = object : RootEntropy.DeterministicKeySpec {
            override val keySize = 256
            override val algorithm = "EC"
            override val keyName = "Other EC"
        }
        assertFalse(root.deriveKeyPairFromRoot(other).public.encoded.contentEquals(keys.getValue(Spec.PGP).public.encoded))

        assertEquals(256, (keys.getValue(Spec.PGP).public as ECPublicKey).params.order.bitLength())
        assertEquals(4096, (keys.getValue(Spec.WINDOWS).public as RSAPublicKey).modulus.bitLength())
        val sparkle = keys.getValue(Spec.SPARKLE)
        // The 32-byte seed from the JDK private key must give, through BouncyCastle, the same raw
        // public key the derived pair carries.
        val seed = (sparkle.private as EdECPrivateKey).bytes.get()
        assertArrayEquals(Ed25519PrivateKeyParameters(seed).generatePublicKey().encoded, CurvePoints.encodeRaw(sparkle.public as EdECPublicKey))
    }

    private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }.take(16)

    private companion object {
        const val FIXED_ROOT = "accident clutch lens acid april wasp donkey trash transfer day intact female gas history point scare olympic outer winner make audit area picnic assist hold present pair color kit better"
        val PINNED = mapOf(
            Spec.PGP to "112c33a6d7fc37ff", Spec.SPARKLE to "7fcafea4d3ffb30a",
            Spec.APPLE to "e30bdae8808002e4", Spec.WINDOWS to "2e11e9d83adc43bb"
        )
    }
}
