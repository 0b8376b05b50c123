/*
 * Renders an app-cast for one version with a zip and a delta enclosure, then parses the XML back
 * with a namespace-aware DOM parser. It checks the version strings, the enclosure URLs, the
 * delta's source version and the Ed25519 signatures. The key is derived from freshly generated
 * root entropy for the Sparkle key type, so each run signs with a new key pair. Each signature is
 * verified with BouncyCastle against the raw public key, over the whole file's bytes.
 */
package hydraulic.conveyor.mac

import dev.hydraulic.types.machines.CPUArchitectures
import hydraulic.conveyor.config.models.CodeSigningKey
import hydraulic.conveyor.config.models.EdDSASigningKey
import hydraulic.conveyor.config.views.DownloadSiteInfo
import hydraulic.cryptography.CurvePoints
import hydraulic.cryptography.RootEntropy
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.w3c.dom.Element
import java.net.URI
import java.nio.file.Path
import java.security.interfaces.EdECPublicKey
import java.util.Base64
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.io.path.readBytes
import kotlin.io.path.writeBytes

class AppCastRendererTest {
    @Test
    fun `the zip and delta enclosures carry Ed25519 signatures that verify with the app's public key`(@TempDir dir: Path) {
        val key = EdDSASigningKey(RootEntropy.generate().deriveKeyPairFromRoot(CodeSigningKey.Type.SPARKLE))
        val site = object : DownloadSiteInfo { override val baseURL = URI("https://example.com/downloads/") }
        // The 100,000 bytes cycle through 0..250. The content is arbitrary, but its size is
        // checked against the length attribute at the end.
        val zip = dir.resolve("app-1.1-mac-aarch64.zip").apply { writeBytes(ByteArray(100_000) { (it % 251).toByte() }) }
        val delta = dir.resolve("app-1.0-1.1-mac-aarch64.delta").apply { writeBytes("delta".toByteArray()) }
        val renderer = AppCastRenderer(site, "My App", "app", CPUArchitectures.AARCH64, key)
        renderer.addVersion("1.1.0", zip, URI("https://example.com/downloads/app-1.1-mac-aarch64.zip"),
            listOf(AppCastRenderer.Delta(URI("https://example.com/downloads/${delta.fileName}"), "1.0.0", delta)), null)

        // Namespace awareness is required: without it the getElementsByTagNameNS and
        // getAttributeNS lookups below would find nothing.
        val document = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().parse(renderer.render().byteInputStream())
        val sparkle = "http://www.andymatuschak.org/xml-namespaces/sparkle"
        assertEquals("1.1.0", document.getElementsByTagNameNS(sparkle, "version").item(0).textContent)
        // The short version string drops the trailing zero component, so 1.1.0 gives 1.1.
        assertEquals("1.1", document.getElementsByTagNameNS(sparkle, "shortVersionString").item(0).textContent)
        val enclosures = document.getElementsByTagName("enclosure").let { list -> (0 until list.length).map { list.item(it) as Element } }
        // The URLs are expected to come from the site's packages directory plus each file's name,
        // in zip-then-delta order, so enclosures[0] is the zip and enclosures[1] the delta.
        assertEquals(listOf(zip, delta).map { site.packagesDirectoryURL(it.fileName.toString()).toString() }, enclosures.map { it.getAttribute("url") })
        assertEquals("1.0.0", enclosures[1].getAttributeNS(sparkle, "deltaFrom"))

        // The key as Info.plist's SUPublicEDKey holds it: the raw 32 bytes.
        val publicKey = Ed25519PublicKeyParameters(CurvePoints.encodeRaw(key.keyPair.public as EdECPublicKey))
        fun verifies(file: Path, enclosure: Element) = Ed25519Signer().run {
            init(false, publicKey)
            val bytes = file.readBytes()
            update(bytes, 0, bytes.size)
            verifySignature(Base64.getDecoder().decode(enclosure.getAttributeNS(sparkle, "edSignature")))
        }
        assertTrue(verifies(zip, enclosures[0]))
        assertTrue(verifies(delta, enclosures[1]))
        // The delta's bytes against the zip's signature must fail, which shows the check can
        // reject a wrong pairing.
        assertFalse(verifies(delta, enclosures[0]))
        assertEquals(zip.readBytes().size.toString(), enclosures[0].getAttribute("length"))
    }
}
