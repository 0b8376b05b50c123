/*
 * Checks that CryptographicFiles reads keys and certificates back from PKCS#12, PEM and DER files,
 * and that SelfSignedCertificate output is repeatable and carries its settings. Each test writes
 * files into a JUnit temporary directory and loads them through loadFrom or loadCertificatesFrom.
 * It then compares the result with the key pair and certificate it started from. A missing or
 * wrong password must raise PasswordRequiredException, and unrecognised content
 * UnrecognizedCryptographicFormatException.
 */
package hydraulic.cryptography

import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl.PKCS8Generator
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.StringWriter
import java.math.BigInteger
import java.nio.file.Path
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.time.Instant
import kotlin.io.path.div
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText

class CryptographicFilesTest {
    @TempDir
    lateinit var dir: Path

    /**
     * JUnit builds a new instance for each test method, so every test gets its own freshly
     * generated 2048-bit RSA pair.
     */
    private val rsa: KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val expiry = Instant.parse("2044-01-01T00:00:00Z")

    /**
     * Every setting that reaches the certificate is fixed here and validFrom keeps its epoch
     * default, so two calls over the same pair can be compared byte for byte.
     */
    private fun selfSigned(pair: KeyPair = rsa) = SelfSignedCertificate(pair).apply {
        expiryTime = expiry
        name = "Jane Doe, Inc."
        serialNumber = BigInteger.valueOf(42)
        // Clearing first leaves exactly one extended key usage, whatever the default list holds.
        extendedKeyUsageFlags.clear()
        extendedKeyUsageFlags.add(SelfSignedCertificate.ExtendedKeyUsageFlag.CODE_SIGNING.oid)
    }.get()

    @Test
    fun `self-signed certificates are reproducible and carry the settings`() {
        val cert = selfSigned()
        assertArrayEquals(cert.encoded, selfSigned().encoded)
        cert.verify(rsa.public)
        // The name has a comma but no '=', so SelfSignedCertificate makes all of it the common
        // name instead of parsing it as an X.500 name.
        assertEquals("Jane Doe, Inc.", cert.getSubjectNameComponent("CN"))
        assertEquals(cert.subjectX500Principal, cert.issuerX500Principal)
        assertEquals(expiry, cert.notAfter.toInstant())
        assertEquals(BigInteger.valueOf(42), cert.serialNumber)
        // Nine booleans in X.509 bit order; only the first, digitalSignature, is set, which is the
        // default keyUsages.
        assertEquals(listOf(true, false, false, false, false, false, false, false, false), cert.keyUsage.toList())
        // The JDK returns -1 when the basic constraints extension doesn't mark a CA.
        assertEquals(-1, cert.basicConstraints)
        assertEquals(listOf("1.3.6.1.5.5.7.3.3"), cert.extendedKeyUsage)
    }

    @Test
    fun `PKCS12 files round trip and need their password`() {
        val cert = selfSigned()
        // Both values of the legacy flag must save files that load back to the same key and
        // certificate.
        for (legacy in listOf(true, false)) {
            val p12 = dir / "key-$legacy.p12"
            CryptographicFiles.saveToPKCS12(p12, "conveyor", legacy, KeyStore.PrivateKeyEntry(rsa.private, arrayOf(cert)))
            val (pair, loadedCert) = CryptographicFiles.loadFrom(p12, "conveyor", false)
            assertEquals(rsa.private, (pair as KeyPair).private)
            assertEquals(rsa.public, pair.public)
            assertEquals(cert, loadedCert)
            for (password in listOf(null, "wrong"))
                // An absent and a wrong password are both reported as a missing password.
                assertThrows<CryptographicFiles.PasswordRequiredException> { CryptographicFiles.loadFrom(p12, password, false) }
        }
    }

    @Test
    fun `PEM and DER files give key pairs and certificates, other data is refused`() {
        // An EC P-256 key, so PEM loading is also tried on a non-RSA key.
        val ec = RootEntropy.generate().deriveKeyPairFromRoot(Spec.PGP)
        val cert = selfSigned(ec)
        val pem = dir / "key.pem"
        // Two PEM blocks in one file: the unencrypted private key, then the certificate.
        pem.writeText(DelimitedBase64("PRIVATE KEY", ec.private.encoded).toASCII() + DelimitedBase64("CERTIFICATE", cert.encoded).toASCII())
        val (pair, loadedCert) = CryptographicFiles.loadFrom(pem, null, false)
        assertEquals(ec.public, (pair as KeyPair).public)
        assertEquals(cert, loadedCert)

        val der = dir / "cert.cer"
        der.writeBytes(cert.encoded)
        assertEquals(listOf(cert), CryptographicFiles.loadCertificatesFrom(der, null))

        val encrypted = dir / "encrypted.pem"
        // An encrypted PKCS#8 PEM written by BouncyCastle itself with AES-256-CBC, so decryption
        // is checked against a writer outside the code under test.
        val encryptor = JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC).setProvider(BouncyCastleProvider()).setPassword("pw".toCharArray()).build()
        encrypted.writeText(StringWriter().also { w -> JcaPEMWriter(w).use { it.writeObject(JcaPKCS8Generator(rsa.private, encryptor)) } }.toString())
        assertEquals(rsa.public, (CryptographicFiles.loadFrom(encrypted, "pw", false).single() as KeyPair).public)
        for (password in listOf(null, "wrong"))
            assertThrows<CryptographicFiles.PasswordRequiredException> { CryptographicFiles.loadFrom(encrypted, password, false) }

        val junk = dir / "junk"
        // The bytes 0 to 99, a PEM block with an unknown label and plain text must all be refused
        // as unrecognised.
        for (content in listOf(ByteArray(100) { it.toByte() }, "-----BEGIN NONSENSE-----\nAAAA\n-----END NONSENSE-----\n".toByteArray(), "hello".toByteArray())) {
            junk.writeBytes(content)
            assertThrows<UnrecognizedCryptographicFormatException> { CryptographicFiles.loadFrom(junk, null, false) }
        }
    }
}
