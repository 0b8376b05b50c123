/*
 * Builds minimal Mach-O files, signs them with MacSignerImpl and reads the result back. The
 * reading walks the load commands to the embedded signature super-blob and picks blobs out by
 * type. The tests cover three cases: signing a whole bundle (CMS signature, recorded hashes,
 * special slots and resource seal), embedding an Apple-issued developer certificate with its
 * chain, and refusing a header with no free room. AppleServicesStub.url is touched before any
 * signer is built, because starting that server sets the system property that points the Apple
 * URLs, used for time-stamping, at it.
 */
package hydraulic.conveyor.mac

import com.typesafe.config.ConfigFactory
import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.cryptography.SelfSignedCertificate
import hydraulic.cryptography.sha256
import hydraulic.kotlin.utils.text.toHexString
import hydraulic.progress.IgnoreProgress
import hydraulic.utils.error.UserError
import hydraulic.utils.text.ComparableVersion
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.cms.CMSAttributes
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.time.Instant
import kotlin.io.path.createDirectories
import kotlin.io.path.createSymbolicLinkPointingTo
import kotlin.io.path.readBytes
import kotlin.io.path.readText
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText

/** A thin 64-bit Mach-O file for [cpuType] with one segment command, [padding] free header bytes and some code. */
internal fun machO(path: Path, cpuType: Int = 0x01000007, padding: Int = 64) {
    // The buffer holds a 32-byte header, one 72-byte load command, the free padding and 6000 body
    // bytes. With the default padding that is 32 + 72 + 64 + 6000 = 6168 bytes.
    val b = ByteBuffer.allocate(32 + 72 + padding + 6000).order(ByteOrder.LITTLE_ENDIAN)
    // After the magic and CPU type, the fifth and sixth fields declare one load command totalling
    // 72 bytes, which matches the command written next.
    b.putInt(0xfeedfacf.toInt()).putInt(cpuType).putInt(3).putInt(2).putInt(1).putInt(72).putInt(0).putInt(0)
    b.putInt(0x19).putInt(72)
    // The skipped bytes are the free header room the signer needs for its own load command.
    // padding = 0 leaves none.
    b.position(32 + 72 + padding)
    while (b.hasRemaining()) b.put((b.position() * 7).toByte())
    path.parent.createDirectories()
    path.writeBytes(b.array())
}

/** The blob of [type] in the signature super-blob of the signed Mach-O file [file]. */
internal fun signatureBlob(file: Path, type: Int): ByteArray {
    val bytes = file.readBytes()
    val le = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    var off = 32
    // The command count is read at offset 16. Each command not of type 0x1d is skipped by its size
    // at +4. Once the 0x1d command is reached, off stops moving, so it ends up pointing at that
    // command.
    repeat(le.getInt(16)) { if (le.getInt(off) != 0x1d) off += le.getInt(off + 4) }
    // The field at +8 of that command is the file offset of the signature data.
    val sig = le.getInt(off + 8)
    // The signature structures are read big-endian, unlike the little-endian header, hence a
    // second buffer with the default byte order.
    val be = ByteBuffer.wrap(bytes)
    assertEquals(0xfade0cc0.toInt(), be.getInt(sig))
    // The index holds 8-byte (type, offset) pairs starting at sig + 12. single throws if the type
    // is absent or appears twice.
    val index = (0 until be.getInt(sig + 8)).single { be.getInt(sig + 12 + 8 * it) == type }
    val blob = sig + be.getInt(sig + 16 + 8 * index)
    // The copy includes the blob's own 8-byte header, and the blob's length is read at +4.
    return bytes.copyOfRange(blob, blob + be.getInt(blob + 4))
}

class MacSigningTest {
    @TempDir lateinit var dir: Path

    /**
     * JUnit makes a new instance per test method by default, so each test gets a fresh 2048-bit
     * RSA key and a one-day self-signed certificate.
     */
    private val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val certificate = SelfSignedCertificate(keyPair).apply { name = "Test Developer"; expiryTime = Instant.now().plusSeconds(86400) }.get()
    private val signer by lazy {
        AppleServicesStub.url  // the signatures are time-stamped by the stand-in
        // The minimum version 11.0 is why the bundle test expects the algorithm protection
        // attribute. The chain test builds its signer without it and expects none.
        MacSignerImpl(X509SigningKey(keyPair, listOf(certificate), "fp"), ComparableVersion("11.0"))
    }
    private val entitlements = ConfigFactory.parseString("\"com.apple.security.cs.allow-jit\" = true").root()

    private fun infoPList(dir: Path, id: String, exe: String) {
        dir.createDirectories()
        dir.resolve("Info.plist").writeText(renderPList(mapOf("CFBundleIdentifier" to id, "CFBundleExecutable" to exe), "\t"))
    }

    @Test
    fun `a bundle is signed inside out, with time-stamped CMS signatures over its code directories`() {
        val app = dir.resolve("Test.app")
        val contents = app.resolve("Contents")
        infoPList(contents, "com.example.test", "test")
        machO(contents.resolve("MacOS/test"))
        machO(contents.resolve("Frameworks/libhelper.dylib"), cpuType = 0x0100000c)
        val framework = contents.resolve("Frameworks/Lib.framework")
        infoPList(framework.resolve("Versions/A/Resources"), "com.example.lib", "Lib")
        machO(framework.resolve("Versions/A/Lib"))
        framework.resolve("Versions/Current").createSymbolicLinkPointingTo(Path.of("A"))
        // A Java class file starts with the same magic as a universal binary, but isn't one.
        contents.resolve("Resources").createDirectories().resolve("Main.class").writeBytes(byteArrayOf(0xca.toByte(), 0xfe.toByte(), 0xba.toByte(), 0xbe.toByte(), 0, 0, 0, 61))
        // This file sits at the top of Contents, and signing is expected to delete it.
        contents.resolve("CodeResources").writeText("an old ticket")
        val attrs = Files.createDirectories(dir.resolve("attrs"))

        // The scan must report the framework as a nested bundle and only the loose dylib as a
        // standalone Mach-O file. The main executable, the framework binary and Main.class stay
        // out of that list.
        val bundle = MacBundle.from(app)
        assertEquals(listOf(framework), bundle.scanResults.nestedBundles.map { it.directory })
        assertEquals(listOf(contents.resolve("Frameworks/libhelper.dylib")), bundle.scanResults.machOFiles)

        signer.signBundle(app, entitlements, attrs, IgnoreProgress)

        val exe = contents.resolve("MacOS/test")
        val sha1CD = signatureBlob(exe, 0)
        val sha256CD = signatureBlob(exe, 0x1000)
        // Type 0 is the code directory that the CMS signature is detached over. The CMS blob's
        // first 8 bytes are its magic and length, and they are stripped to leave the DER.
        val cms = CMSSignedData(CMSProcessableByteArray(sha1CD), signatureBlob(exe, 0x10000).let { it.copyOfRange(8, it.size) })
        val signerInfo = cms.signerInfos.signers.single()
        assertTrue(signerInfo.verify(JcaSimpleSignerInfoVerifierBuilder().build(certificate)))
        // The signed attribute under that OID carries an octet string, whose bytes are decoded as
        // a UTF-8 plist.
        val cdHashesPList = (signerInfo.signedAttributes[ASN1ObjectIdentifier("1.2.840.113635.100.9.1")].attrValues.getObjectAt(0) as DEROctetString).octets.decodeToString()
        assertTrue(cdHashesPList.contains("<key>cdhashes</key>"))
        assertNotNull(signerInfo.signedAttributes[CMSAttributes.cmsAlgorithmProtect], "macOS 11 and later need the algorithm protection attribute")
        assertNotNull(signerInfo.unsignedAttributes[PKCSObjectIdentifiers.id_aa_signatureTimeStampToken])

        // The recorded hash is the one Apple's ticket lookup is asked for.
        val cdHash = sha256CD.sha256().copyOf(20).toHexString()
        // Only the main executable's hash is recorded, under amd64. It is read back from the attrs
        // directory that signBundle wrote to.
        assertEquals(mapOf("amd64" to cdHash), bundle.loadAttributes(attrs).cdHashes)
        assertEquals("Test Developer", bundle.loadAttributes(attrs).signedBy)
        // Special slots 1 and 3 of the SHA-256 code directory bind Info.plist and the resource seal.
        val hashOffset = ByteBuffer.wrap(sha256CD).getInt(16)
        val seal = contents.resolve("_CodeSignature/CodeResources").readText()
        assertArrayEquals(contents.resolve("Info.plist").readBytes().sha256(), sha256CD.copyOfRange(hashOffset - 32, hashOffset))
        assertArrayEquals(seal.toByteArray().sha256(), sha256CD.copyOfRange(hashOffset - 96, hashOffset - 64))
        // The seal names the nested framework by its own code directory hash and the self-signed certificate.
        val frameworkHash = MacBundle.from(framework).loadAttributes(attrs).cdHashes.getValue("amd64")
        assertTrue(seal.contains("<key>Frameworks/Lib.framework</key>"))
        // The seal stores the hash as Base64 of its raw bytes, so the hex string is parsed before
        // encoding.
        assertTrue(seal.contains(java.util.Base64.getEncoder().encodeToString(java.util.HexFormat.of().parseHex(frameworkHash))))
        // The requirement text sits inside the XML plist, so its double quote appears escaped as
        // &quot;.
        assertTrue(seal.contains("certificate root = H&quot;"))
        assertTrue(seal.contains("<key>Resources/Main.class</key>"))
        assertTrue(!Files.exists(contents.resolve("CodeResources")), "an old stapled ticket is removed")
        // The loose library was signed too, for its own CPU.
        signatureBlob(contents.resolve("Frameworks/libhelper.dylib"), 0x10000)
    }

    @Test
    fun `a developer certificate issued by Apple is embedded under the intermediate and root it chains to`() {
        // Each certificate is valid from now for one day, with serial 10 and a critical
        // basic-constraints extension that marks whether it is a CA.
        fun cert(subject: String, issuer: String, key: java.security.PublicKey, signer: java.security.PrivateKey, ca: Boolean) =
            JcaX509CertificateConverter().getCertificate(JcaX509v3CertificateBuilder(X500Name(issuer), java.math.BigInteger.TEN, java.util.Date(), java.util.Date(System.currentTimeMillis() + 86_400_000), X500Name(subject), key)
                .addExtension(Extension.basicConstraints, true, BasicConstraints(ca)).build(JcaContentSignerBuilder("SHA256withRSA").build(signer)))
        val generator = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }
        val (rootKeys, intermediateKeys) = generator.generateKeyPair() to generator.generateKeyPair()
        val root = cert("CN=Apple Root CA", "CN=Apple Root CA", rootKeys.public, rootKeys.private, true)
        val intermediate = cert("CN=Developer ID Certification Authority", "CN=Apple Root CA", intermediateKeys.public, rootKeys.private, true)
        // The developer certificate covers the test's own key pair, so the signer's private key
        // matches it.
        val developer = cert("CN=Developer ID Application: Example (TEAM123456),OU=TEAM123456", "CN=Developer ID Certification Authority", keyPair.public, intermediateKeys.private, false)
        val authorities = dir.resolve("apple-ca.pem").apply { writeText(listOf(root, intermediate).joinToString("") { it.encoded.toPEM() }) }
        // The authorities file is named through a system property before the signer is built. The
        // property stays set for the rest of the JVM.
        System.setProperty("conveyor.apple-ca-certificates", authorities.toString())
        AppleServicesStub.url
        val file = dir.resolve("tool")
        machO(file)
        // The signer gets only the developer certificate, so the intermediate and root found in
        // the CMS must come from the authorities file.
        MacSignerImpl(X509SigningKey(keyPair, listOf(developer), "fp")).signFile(file, "<plist/>", null, "com.example.tool", null, "tool", dir.resolve("cert").also { it.writeText("x") })

        val cms = CMSSignedData(CMSProcessableByteArray(signatureBlob(file, 0)), signatureBlob(file, 0x10000).let { it.copyOfRange(8, it.size) })
        assertEquals(setOf(root, intermediate, developer).map { it.subjectX500Principal }.toSet(), cms.certificates.getMatches(null).map { JcaX509CertificateConverter().getCertificate(it).subjectX500Principal }.toSet())
        assertTrue(cms.signerInfos.signers.single().verify(JcaSimpleSignerInfoVerifierBuilder().build(developer)))
        assertEquals(null, cms.signerInfos.signers.single().signedAttributes[CMSAttributes.cmsAlgorithmProtect], "not needed below macOS 11")
    }

    @Test
    fun `a binary without room for the signature's load command is refused`() {
        val file = dir.resolve("tight")
        machO(file, padding = 0)
        val e = assertThrows<UserError> { signer.signFile(file, "<plist/>", null, "com.example.tight", null, "tight", dir.resolve("cert").also { it.writeText("x") }) }
        // The error is expected to point the user at the linker's -headerpad option.
        assertTrue(e.message.contains("-headerpad"))
    }
}
