/*
 * Checks PGPClearSigner and CMSMessageSigner by reading their output with BouncyCastle's own
 * parsers and verifiers rather than with the code under test. The PGP test derives an EC key and
 * checks that the armoured public key is repeatable and self-certified. It then pulls the clear
 * text and the signature apart from a signed message. The CMS test runs a JDK HttpServer on a free
 * local port as an RFC 3161 authority with a throwaway key. TimestampServer reaches it over HTTP,
 * and the path /refuse makes it answer with a rejection.
 */
package hydraulic.cryptography

import com.sun.net.httpserver.HttpServer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.cms.CMSAttributes
import org.bouncycastle.asn1.cms.ContentInfo
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.asn1.cmp.PKIFailureInfo
import org.bouncycastle.asn1.cmp.PKIStatus
import org.bouncycastle.bcpg.ArmoredInputStream
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPSecretKeyRing
import org.bouncycastle.openpgp.PGPSignatureList
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import org.bouncycastle.tsp.TSPAlgorithms
import org.bouncycastle.tsp.TimeStampRequest
import org.bouncycastle.tsp.TimeStampResponseGenerator
import org.bouncycastle.tsp.TimeStampToken
import org.bouncycastle.tsp.TimeStampTokenGenerator
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.URI
import java.security.KeyPairGenerator
import java.time.Instant
import java.util.Date

class SigningTest {
    @Test
    fun `clear-signed text verifies against the armoured public key`() {
        val keyPair = RootEntropy.generate().deriveKeyPairFromRoot(Spec.PGP)
        val created = Instant.parse("2024-01-02T03:04:05Z")
        // PGP key IDs depend on the key's creation time, so fixing it is what lets two signers
        // over the same key give the same public key text.
        val signer = PGPClearSigner(keyPair, "apt@example.com", created)
        // The public key text is part of build cache keys, so it must not change between runs.
        assertEquals(signer.publicKeyText, PGPClearSigner(keyPair, "apt@example.com", created).publicKeyText)

        val publicKey = PGPPublicKeyRing(ArmoredInputStream(signer.publicKeyText.byteInputStream()), JcaKeyFingerprintCalculator()).publicKey
        assertEquals(created, publicKey.creationTime.toInstant())
        // The key ring carries a self-certification over the user ID, which must verify against
        // the key itself.
        val certification = publicKey.getSignaturesForID("apt@example.com").next()
        certification.init(BcPGPContentVerifierBuilderProvider(), publicKey)
        assertTrue(certification.verifyCertification("apt@example.com", publicKey))
        // The secret key ring is read as binary, not armour, and must hold the same key.
        val secretKey = PGPSecretKeyRing(signer.privateKeyBytes, JcaKeyFingerprintCalculator()).secretKey
        assertEquals(publicKey.keyID, secretKey.keyID)

        // Clear-signing edge cases: a line starting with a dash that must be dash-escaped,
        // trailing blanks that are dropped before hashing, a blank line and a line starting with a
        // space.
        val text = "Origin: test\n-----BEGIN dash-escaped line\ntrailing blanks  \n\nSHA256:\n 0123 456 Packages\n"
        val armoured = ArmoredInputStream(signer.clearSign(text).byteInputStream())
        val clear = ByteArrayOutputStream()
        // The read that ends the clear text returns the signature block's first dash.
        var c = armoured.read()
        while (armoured.isClearText) {
            clear.write(c)
            c = armoured.read()
        }
        // The clear part must come back exactly, with the dashed line unescaped and the trailing
        // blanks kept.
        assertEquals(text, clear.toString(Charsets.UTF_8))
        val signature = (JcaPGPObjectFactory(armoured).nextObject() as PGPSignatureList)[0]
        signature.init(BcPGPContentVerifierBuilderProvider(), publicKey)
        // The clear-signing canonical form: each line stripped of trailing whitespace and joined
        // with CRLF, with no ending after the last line. So "trailing blanks  " is hashed as
        // "trailing blanks", and removeSuffix stops lines() from adding an empty last element that
        // would end the text with CRLF.
        signature.update(text.removeSuffix("\n").lines().joinToString("\r\n") { it.trimEnd() }.toByteArray())
        assertTrue(signature.verify())
    }

    @Test
    fun `CMS signatures are detached, keep their attributes and carry a checked timestamp`() {
        val tsaKey = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val tsaName = X500Name("CN=Test TSA")
        // RFC 3161 requires the authority's certificate to carry the time-stamping purpose in a
        // critical extended key usage extension.
        val tsaCert = JcaX509CertificateConverter().getCertificate(
            JcaX509v3CertificateBuilder(tsaName, BigInteger.ONE, Date(0), Date.from(Instant.parse("2100-01-01T00:00:00Z")), tsaName, tsaKey.public)
                .addExtension(Extension.extendedKeyUsage, true, ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
                .build(JcaContentSignerBuilder("SHA256withRSA").build(tsaKey.private))
        )
        // Tokens are signed with SHA256withRSA. The SHA-1 calculator hashes the TSA certificate
        // for the identifier BouncyCastle puts in each token, and the third argument is the policy
        // every token reports.
        val tokens = TimeStampTokenGenerator(
            JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKey.private, tsaCert),
            JcaDigestCalculatorProviderBuilder().build().get(AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
            ASN1ObjectIdentifier("1.2.3.4")
        ).apply { addCertificates(JcaCertStore(listOf(tsaCert))) }
        // ALLOWED accepts requests hashed with any digest BouncyCastle knows, including the
        // SHA-256 that TimestampServer sends.
        val responses = TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED)
        // Port 0 lets the system choose a free port, read back when building the URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val request = TimeStampRequest(exchange.requestBody.readBytes())
            val response = if (exchange.requestURI.path == "/refuse")
                responses.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badRequest, "refused")
            else
                responses.generate(request, BigInteger.TEN, Date())
            val bytes = response.encoded
            // Even a refusal goes out with HTTP 200, so TimestampServer gets past its status check
            // and must notice the missing token itself.
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            val key = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            // The defaults give a code-signing certificate with only the digital signature usage.
            val cert = SelfSignedCertificate(key).apply { expiryTime = Instant.parse("2044-01-01T00:00:00Z"); name = "Developer" }.get()
            val data = "code directory".toByteArray()
            val plist = "<plist>hashes</plist>".toByteArray()
            val url = "http://127.0.0.1:${server.address.port}"

            // The signer's certificate comes last, as in a chain handed over leaf-last.
            val signer = CMSMessageSigner(key.private, listOf(tsaCert, cert), TimestampServer(URI.create("$url/"), null))
            // The value is expected back as a single OCTET STRING holding these bytes.
            signer.addSignedAttribute("1.2.840.113635.100.9.1", plist)
            signer.setAlgorithmProtection(true)
            // Detached signing leaves the content out, so it must be supplied again to verify.
            val signature = signer.sign(data, detached = true)
            assertNull(CMSSignedData(signature).signedContent)
            val signed = CMSSignedData(CMSProcessableByteArray(data), signature)
            assertEquals(2, signed.certificates.getMatches(null).size)
            val info = signed.signerInfos.signers.single()
            assertTrue(info.verify(JcaSimpleSignerInfoVerifierBuilder().build(cert)))
            val attribute = info.signedAttributes[ASN1ObjectIdentifier("1.2.840.113635.100.9.1")].attrValues.getObjectAt(0)
            assertArrayEquals(plist, (attribute as ASN1OctetString).octets)
            assertTrue(info.signedAttributes[CMSAttributes.cmsAlgorithmProtect] != null)
            // The token sits in the unsigned attributes, since it is obtained after the signature
            // value exists.
            val token = TimeStampToken(ContentInfo.getInstance(info.unsignedAttributes[PKCSObjectIdentifiers.id_aa_signatureTimeStampToken].attrValues.getObjectAt(0)))
            token.validate(JcaSimpleSignerInfoVerifierBuilder().build(tsaCert))
            // A signature timestamp covers the SHA-256 of the signature value, the hash
            // TimestampServer sends.
            assertArrayEquals(info.signature.sha256(), token.timeStampInfo.messageImprintDigest)

            // No timestamp server, algorithm protection off and the content attached.
            val plain = CMSMessageSigner(key.private, listOf(cert), null).apply { setAlgorithmProtection(false) }.sign(data, detached = false)
            val attached = CMSSignedData(plain)
            assertArrayEquals(data, attached.signedContent.content as ByteArray)
            val plainInfo = attached.signerInfos.signers.single()
            assertTrue(plainInfo.verify(JcaSimpleSignerInfoVerifierBuilder().build(cert)))
            assertNull(plainInfo.signedAttributes[CMSAttributes.cmsAlgorithmProtect])
            // With no timestamp there is no unsigned attribute table at all, not an empty one.
            assertNull(plainInfo.unsignedAttributes)

            // A refusing server fails the signature rather than leaving it without a timestamp.
            assertThrows<IOException> { CMSMessageSigner(key.private, listOf(cert), TimestampServer(URI.create("$url/refuse"), null)).sign(data, true) }
        } finally {
            // The server is stopped at once, in finally so it doesn't outlive a failing test.
            server.stop(0)
        }
    }
}
