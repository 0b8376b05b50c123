/*
 * Builds a real MSIX with MSIXBuilder from random files, a stub, a rendered manifest and a
 * WindowsSigner that timestamps through a local TimestampServer, then reopens the zip to check it.
 * The checks cover the entry names, the manifest bytes, the block map hashes and sizes, the
 * content types and the PKCX-prefixed CMS signature. The builder must be given its manifest,
 * signer, MIME map and extra root files before build writes the output. A second test checks the
 * names MSIXPackageIdentity derives from the test certificate's subject.
 */
package hydraulic.conveyor.win

import hydraulic.cryptography.sha256
import java.io.ByteArrayInputStream
import java.nio.file.Path
import java.util.Base64
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.io.path.createDirectories
import kotlin.io.path.readBytes
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import kotlin.random.Random
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.w3c.dom.Element
import stubs.windows.TimestampServer

class MSIXPackageTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `an MSIX package holds the app, manifest, block map and content types, signed with a timestamp`() = TimestampServer().use { tsa ->
        val appConfig = windowsAppConfig(tsa.url)
        val keys = WindowsKeys(appConfig)
        val msix = appConfig.windows!!.manifests.msix
        val root = dir.resolve("app").createDirectories()
        // The sizes exercise the block map: 1000 bytes is one block, 150000 spans three 64 KiB
        // blocks, and the empty file has none. The space in Test App.exe exercises name encoding.
        val files = mapOf(
            "Test App.exe" to Random.nextBytes(1000), "lib/big.dat" to Random.nextBytes(150_000),
            "README" to "read me".toByteArray(), "empty.txt" to ByteArray(0),
        )
        for ((name, bytes) in files) root.resolve(name).also { it.parent.createDirectories() }.writeBytes(bytes)
        // The stub is added through additionalFilesForRoot and lands at the package root as
        // updatecheck.exe.
        val stub = dir.resolve("updatecheck.exe").also { it.writeText("stub") }

        // No app ids, file associations or excluded folders are passed, so only the launcher and
        // the identity shape the manifest.
        val manifest = MSIXManifestRenderer(msix, true, false, emptyList(), emptyList(), emptyList())
            .render(keys.x500Principal, listOf(MSIXManifestRenderer.Launcher("Test App.exe", true)))
        val output = dir.resolve("test.msix")
        MSIXBuilder(root).apply {
            setManifest(manifest)
            setSigner(WindowsSigner(keys, appConfig))
            setMimeMap(msix.mimeTypes)
            additionalFilesForRoot.add(MSIXBuilder.FileEntry(stub))
        }.build(output)

        ZipFile(output.toFile()).use { zip ->
            val entries = zip.entries().toList().associateBy { it.name }
            // The zip stores the space in Test App.exe as %20, while the block map keeps the plain
            // name.
            assertEquals(
                setOf("Test%20App.exe", "lib/big.dat", "README", "empty.txt", "updatecheck.exe", "AppxManifest.xml", "AppxBlockMap.xml", "[Content_Types].xml", "AppxSignature.p7x"),
                entries.keys
            )
            assertEquals(manifest, zip.getInputStream(entries["AppxManifest.xml"]).readBytes().decodeToString())
            // The publisher is the full subject of the key's certificate, not only its CN.
            assertTrue(manifest.contains("""Publisher="CN=Test Publisher, O=Example, L=Somewhere""""), manifest)

            // Every file but the package's own has its 64 KiB blocks hashed, and compressed sizes that add up to the entry's.
            val contents = files + ("updatecheck.exe" to "stub".toByteArray()) + ("AppxManifest.xml" to manifest.toByteArray())
            val blockMap = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
                .parse(zip.getInputStream(entries["AppxBlockMap.xml"])).getElementsByTagName("File")
            // One File element per payload part: the four files, the stub and the manifest, which
            // makes 6.
            assertEquals(contents.size, blockMap.length)
            for (i in 0 until blockMap.length) {
                val file = blockMap.item(i) as Element
                // The block map uses backslash paths; they are turned back into slashes to find
                // the expected bytes.
                val name = file.getAttribute("Name").replace('\\', '/')
                val bytes = contents.getValue(name)
                val entry = entries.getValue(if (name == "Test App.exe") "Test%20App.exe" else name)
                assertEquals(bytes.size.toString(), file.getAttribute("Size"))
                // LfhSize is the 30-byte fixed local header plus the stored name, with no extra
                // field. README gives 36, and Test%20App.exe gives 44 because the encoded name is
                // what is stored.
                assertEquals(30 + entry.name.length, file.getAttribute("LfhSize").toInt())
                val blocks = file.getElementsByTagName("Block").let { b -> (0 until b.length).map { b.item(it) as Element } }
                // Each 65536-byte chunk is hashed with SHA-256 and Base64-encoded. lib/big.dat
                // gives three hashes, for 65536, 65536 and 18928 bytes, and empty.txt gives none.
                assertEquals(bytes.asList().chunked(65536).map { Base64.getEncoder().encodeToString(it.toByteArray().sha256()) },
                    blocks.map { it.getAttribute("Hash") }, name)
                // The block Size values must add up to the entry's compressed size; the empty file
                // has no blocks and skips this check.
                if (blocks.isNotEmpty()) assertEquals(entry.compressedSize, blocks.sumOf { it.getAttribute("Size").toLong() }, name)
            }

            val types = zip.getInputStream(entries["[Content_Types].xml"]).readBytes().decodeToString()
            // Files with an extension get a Default by extension. README has no extension, so it
            // gets an Override by part name, and the signature part is listed as well.
            for (expected in listOf("""<Default Extension="exe" ContentType="application/x-msdownload"/>""", """<Default Extension="dat" ContentType="application/octet-stream"/>""",
                    """<Override PartName="/README" ContentType="application/octet-stream"/>""", "/AppxSignature.p7x"))
                assertTrue(types.contains(expected), "$expected in $types")

            // The signature: PKCX and a CMS signature by the certificate, with an RFC 3161 timestamp from the stand-in server.
            val p7x = zip.getInputStream(entries["AppxSignature.p7x"]).readBytes()
            // The .p7x starts with the four ASCII bytes PKCX, followed by the CMS signature.
            assertEquals("PKCX", p7x.copyOf(4).decodeToString())
            val signer = CMSSignedData(ByteArrayInputStream(p7x, 4, p7x.size - 4).readBytes()).signerInfos.signers.single()
            assertTrue(signer.verify(JcaSimpleSignerInfoVerifierBuilder().build(keys.signingKey!!.certificates.single())))
            assertNotNull(signer.unsignedAttributes?.get(ASN1ObjectIdentifier("1.3.6.1.4.1.311.3.3.1")))
            // Only one timestamp was fetched during the build, for the package signature.
            assertEquals(1, tsa.served.get())
        }
    }

    @Test
    fun `the publisher comes from the certificate and gives the package family name`() {
        val appConfig = windowsAppConfig()
        // The identity is derived from the keys' certificate and the Windows config, with no
        // package built.
        val identity = MSIXPackageIdentity(WindowsKeys(appConfig), appConfig.windows!!)
        assertEquals("CN=Test Publisher, O=Example, L=Somewhere", identity.publisher)
        assertEquals("com.example.test-app_${identity.publisherId}", identity.packageFamilyName)
        // The full name joins name, version, architecture and publisher id, with an empty field
        // between the double underscores.
        assertEquals("com.example.test-app_1.0.0.0_x64__${identity.publisherId}", identity.packageFullName)
        assertEquals("shell:appsFolder\\com.example.test-app_${identity.publisherId}!TestApp", identity.startURL)
        // Windows' own packages are published with this ID.
        assertEquals("8wekyb3d8bbwe", MSIXPackageIdentity.computeMSIXPublisherId("CN=Microsoft Corporation, O=Microsoft Corporation, L=Redmond, S=Washington, C=US"))
        // An X.500 comma escaped with a backslash is rewritten in the Windows form, with the value
        // in double quotes.
        assertEquals("CN=\"Acme, Inc.\"", MSIXPackageIdentity.formatX500NameForWindows(javax.security.auth.x500.X500Principal("CN=Acme\\, Inc.")))
    }
}
