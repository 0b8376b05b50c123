/*
 * Checks the Mac tasks through TestProject.make on a bundle whose executable is a generated Mach-O
 * file. It reads the results back: the plist as maps, the appcast as XML, the zips as bytes, and
 * the signatures with BouncyCastle. Covered are the Info plist and signing plist, bundle layout
 * and code signing, Sparkle signatures and deltas from published versions, self-signed versus
 * notarized packages, and the errors. project() touches AppleServicesStub before it makes the
 * project.
 */
package hydraulic.conveyor.tasks.mac

import com.typesafe.config.ConfigObject
import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.mac.AppleServicesStub
import hydraulic.conveyor.mac.MacBundle
import hydraulic.conveyor.mac.machO
import hydraulic.conveyor.mac.renderPList
import hydraulic.conveyor.mac.signatureBlob
import hydraulic.conveyor.tasks.ExecutableProgramDirectory
import hydraulic.conveyor.tasks.StubServer
import hydraulic.conveyor.tasks.TestProject
import hydraulic.cryptography.SelfSignedCertificate
import hydraulic.cryptography.sha256
import hydraulic.kotlin.utils.text.toHexString
import hydraulic.utils.error.UserError
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import org.w3c.dom.Element
import java.io.StringWriter
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.time.Instant
import java.util.Base64
import java.util.Properties
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readBytes
import kotlin.io.path.readText
import kotlin.io.path.reader
import kotlin.io.path.writeText

/**
 * This is the namespace of the Sparkle attributes read below, edSignature and deltaFrom.
 */
private const val SPARKLE = "http://www.andymatuschak.org/xml-namespaces/sparkle"

class MacMakeTest {
    @TempDir lateinit var dir: Path

    /** A native app whose inputs are the executable `hello` (a Mach-O file for [cpuType]) and [config]. */
    private fun project(config: String = "", cpuType: Int = 0x01000007): TestProject {
        // Read only so that the AppleServicesStub object is initialized before any task needs it.
        AppleServicesStub.url
        // cpuType is written into the Mach-O header; the aarch64 test passes another value.
        machO(dir.resolve("hello"), cpuType)
        dir.resolve("hello").toFile().setExecutable(true)
        // The config is appended on a new line, so callers may pass a whole block.
        return TestProject(dir, """app.mac.inputs = [ "hello -> Contents/MacOS/hello" ]""" + "\n" + config)
    }

    /**
     * Namespace awareness is needed for getAttributeNS and getElementsByTagNameNS.
     */
    private fun rss(file: Path) = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().parse(file.toFile())
    private fun plist(file: Path) = plistToConfigValue(file).unwrapped()
    /**
     * Reads every entry into a map from name to bytes, so the zip can be closed before the checks.
     */
    private fun entries(zip: Path) = ZipFile(zip.toFile()).use { z -> z.entries().toList().associate { it.name to z.getInputStream(it).readBytes() } }

    @Test
    fun `make mac-app lays out, describes and signs the bundle`() {
        dir.resolve("notes.txt").writeText("notes")
        val project = project("""app.mac.amd64.bundle-extras = [ "notes.txt -> Resources/notes.txt" ]""")
        val mac = Machine.MACOS_AMD64
        // With no minimum given, the amd64 signing plist uses 10.14.
        assertEquals("10.14", project.make<ConfigObject>("signing-info-plist", mac).obj!!.unwrapped()["LSMinimumSystemVersion"])
        val infoPlist = plist(project.make<Path>("info-plist", mac).obj!!)
        // The feed URL carries the architecture, so each CPU has its own appcast.
        assertEquals("http://localhost:1/hello/appcast-amd64.rss", infoPlist["SUFeedURL"])
        // The Ed25519 public key decodes to 32 bytes.
        assertEquals(32, Base64.getDecoder().decode(infoPlist["SUPublicEDKey"] as String).size)
        assertEquals("notes", project.make<Path>("mac-bundle-extras", mac).obj!!.resolve("Resources/notes.txt").readText())

        val root = project.make<ExecutableProgramDirectory<*>>("mac-app", mac).obj!!.root
        val contents = project.output.resolve("Hello.app/Contents")
        // The bundle's Info.plist is exactly the output of the info-plist task.
        assertEquals(infoPlist, plist(contents.resolve("Info.plist")))
        assertTrue(contents.resolve("Resources/hello.icns").exists())
        // The extra from bundle-extras is sealed in CodeResources.
        assertTrue(contents.resolve("_CodeSignature/CodeResources").readText().contains("<key>Resources/notes.txt</key>"))
        // The executable carries a CMS signature by the self-signed certificate, time-stamped by the stand-in.
        val exe = contents.resolve("MacOS/hello")
        // The CMS is detached: the signed content is signatureBlob(exe, 0), and the message is the
        // blob read with 0x10000 minus its first 8 bytes.
        val cms = CMSSignedData(CMSProcessableByteArray(signatureBlob(exe, 0)), signatureBlob(exe, 0x10000).let { it.copyOfRange(8, it.size) })
        val signer = cms.signerInfos.signers.single()
        // The one certificate embedded in the CMS must verify the one signer.
        assertTrue(signer.verify(JcaSimpleSignerInfoVerifierBuilder().build(cms.certificates.getMatches(null).single())))
        // The timestamp token is an unsigned attribute, added after signing.
        assertNotNull(signer.unsignedAttributes[PKCSObjectIdentifiers.id_aa_signatureTimeStampToken])
        // The attributes beside the app record the signer and the code directory hash.
        val cdHash = signatureBlob(exe, 0x1000).sha256().copyOf(20).toHexString()
        val attrs = MacBundle.from(root.resolve("Hello.app")).loadAttributes(root.resolveSibling("attrs"))
        // The attributes record the bundle name and a cdHash for each architecture.
        assertEquals(MacBundle.BundleAttributes("Hello", mapOf("amd64" to cdHash)), attrs)

        val zip = project.make<Path>("unnotarized-mac-zip", mac).obj!!
        assertEquals("hello-1.0-mac-amd64.zip", zip.fileName.toString())
        // The zip holds the signed executable unchanged.
        assertTrue(entries(zip)["Hello.app/Contents/MacOS/hello"]!!.contentEquals(exe.readBytes()))
    }

    @Test
    fun `make sparkle-app-cast signs the zip with the key Info plist names`() {
        val project = project()
        // The public key comes from Info.plist, so the check below uses the key the app would
        // trust.
        val key = plist(project.make<Path>("info-plist", Machine.MACOS_AMD64).obj!!)["SUPublicEDKey"] as String
        project.make<Path>("sparkle-app-cast", Machine.MACOS_AMD64)
        val zip = project.output.resolve("hello-1.0-mac-amd64.zip")
        val rss = rss(project.output.resolve("appcast-amd64.rss"))
        assertEquals("Hello", rss.getElementsByTagName("title").item(0).textContent)
        val enclosure = rss.getElementsByTagName("enclosure").item(0) as Element
        assertEquals("http://localhost:1/hello/hello-1.0-mac-amd64.zip", enclosure.getAttribute("url"))
        // The signature covers the whole zip file.
        val verifier = Ed25519Signer().apply { init(false, Ed25519PublicKeyParameters(Base64.getDecoder().decode(key))) }
        zip.readBytes().let { verifier.update(it, 0, it.size) }
        assertTrue(verifier.verifySignature(Base64.getDecoder().decode(enclosure.getAttributeNS(SPARKLE, "edSignature"))))
    }

    @Test
    fun `each site lists its Mac versions, and the appcast has deltas from the newest of those it may use`() {
        val published = dir.resolve("published")
        // deltas = 1 keeps only one delta in the appcast.
        val project = project("app.mac.deltas = 1")
        // The server serves the published folder, so each build can read earlier releases from the
        // site URL.
        StubServer("site_server.py", published).use { server ->
            val site = arrayOf("app.site.base-url" to "http://127.0.0.1:${server.port}/", "app.machines" to "[ mac.amd64 ]")
            for (version in listOf("0.9", "1.0")) {
                // Each version's site is copied into published before the next build, so 1.0 sees
                // 0.9.
                project.make<Path>("site", null, *site, "app.version" to version)
                project.output.toFile().copyRecursively(published.toFile(), overwrite = true)
            }
            // Each known version is stored as "version:..." in a comma-separated list; only the
            // part before ':' is checked.
            val known = Properties().apply { published.resolve("metadata.properties").reader().use { load(it) } }["mac-amd64.known-versions"] as String
            assertEquals(listOf("0.9.0", "1.0.0"), known.split(",").map { it.substringBefore(":") })
            // Publishing 1.0 produced a delta from 0.9.
            assertTrue(published.resolve("hello-0.9-1.0-mac-amd64.delta").exists())

            // With 0.9.0 and 1.0.0 known and deltas = 1, the 1.1 appcast gets a delta from 1.0.0
            // only.
            project.make<Path>("sparkle-app-cast", Machine.MACOS_AMD64, *site, "app.version" to "1.1")
        }
        val deltas = rss(project.output.resolve("appcast-amd64.rss")).getElementsByTagNameNS(SPARKLE, "deltas").item(0) as Element
        val delta = deltas.getElementsByTagName("enclosure").let { assertEquals(1, it.length); it.item(0) as Element }
        assertEquals("1.0.0", delta.getAttributeNS(SPARKLE, "deltaFrom"))
        // The delta's file named by its URL was written beside the appcast.
        assertTrue(project.output.resolve(delta.getAttribute("url").substringAfterLast("/")).exists())

        // A site with only aarch64 is refused.
        val e = assertThrows<UserError> { project.make<Path>("site", null, "app.machines" to "[ mac.aarch64 ]") }
        assertTrue(e.message.contains("Apple Silicon but not Intel"), e.message)
    }

    @Test
    fun `make package for a Mac is the unnotarized zip when the app is self-signed`() {
        // This cpuType is for the aarch64 build below.
        val project = project(cpuType = 0x0100000c)
        val zip = project.make<Path>("package", Machine.MACOS_AARCH64).obj!!
        assertEquals("hello-1.0-mac-aarch64.zip", zip.fileName.toString())
        val files = entries(zip)
        assertTrue(files["Hello.app/Contents/Info.plist"]!!.decodeToString().contains("<string>http://localhost:1/hello/appcast-aarch64.rss</string>"))
        // A self-signed app has no stapled ticket in Contents/CodeResources.
        assertFalse("Hello.app/Contents/CodeResources" in files)
    }

    @Test
    fun `make notarized-mac-app staples the notary's ticket, and package prefers the notarized zip`() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        // The "Developer ID Application:" name and a one-year validity make this key pair the Mac
        // signing identity.
        val certificate = SelfSignedCertificate(keys).apply { name = "Developer ID Application: Hello"; expiryTime = Instant.now().plusSeconds(86400 * 365) }.get()
        dir.createDirectories().resolve("apple.pem").writeText(StringWriter().also { w ->
            JcaPEMWriter(w).use { it.writeObject(JcaPKCS8Generator(keys.private, null)); it.writeObject(certificate) }
        }.toString())
        // The password is the one AppleServicesStub accepts.
        val project = project("""app.mac { signing-key = apple.pem, notarization { apple-id = "dev@example.com", team-id = TEAM123456, app-specific-password = ${AppleServicesStub.PASSWORD} } }""")
        val mac = Machine.MACOS_AMD64
        // The override replaces only the password, and the message names the Apple ID.
        val e = assertThrows<UserError> { project.make<Path>("notarized-mac-app", mac, "app.mac.notarization.app-specific-password" to "wrong") }
        assertTrue(e.message.contains("app-specific password for dev@example.com isn't valid"), e.message)

        project.make<Path>("notarized-mac-app", mac)
        val stapled = project.output.resolve("Hello.app/Contents/CodeResources").readText()
        val root = project.make<ExecutableProgramDirectory<*>>("mac-app", mac).obj!!.root
        // The expected ticket text ends with the app's amd64 cdHash, read from the same attributes
        // as above.
        val ticket = "s8ch stand-in ticket for " + MacBundle.from(root.resolve("Hello.app")).loadAttributes(root.resolveSibling("attrs")).cdHashes.getValue("amd64")
        assertEquals(ticket, stapled)
        val zip = project.make<Path>("notarized-mac-zip", mac).obj!!
        assertEquals(ticket, entries(zip)["Hello.app/Contents/CodeResources"]!!.decodeToString())
        // Once the notarized zip exists, package returns it instead of the unnotarized one.
        assertEquals(zip, project.make<Path>("package", mac).obj)
    }

    @Test
    fun `the signing Info plist merges the inputs' own, and raises LSMinimumSystemVersion to the CPU's oldest`() {
        // The inputs bring their own Info.plist with three keys.
        dir.resolve("Info.plist").writeText(renderPList(mapOf("CFBundleName" to "File", "Extra" to "kept", "LSMinimumSystemVersion" to "10.15"), "\t"))
        val project = project("""
            app.mac.inputs += "Info.plist -> Contents/Info.plist"
            app.mac.info-plist.CFBundleName = Config
        """)
        val amd64 = project.make<ConfigObject>("signing-info-plist", Machine.MACOS_AMD64).obj!!.unwrapped()
        // The config's CFBundleName wins over the file's, Extra is kept, and 10.15 stays because
        // it is above the amd64 default of 10.14.
        assertEquals(listOf("Config", "kept", "10.15"), listOf("CFBundleName", "Extra", "LSMinimumSystemVersion").map { amd64[it] })
        // On aarch64 the minimum is raised to 11.0 even though the file asks for 10.15.
        assertEquals("11.0", project.make<ConfigObject>("signing-info-plist", Machine.MACOS_AARCH64).obj!!.unwrapped()["LSMinimumSystemVersion"])
    }

    @Test
    fun `Info plist declares update checks, URL schemes and file associations`() {
        val project = project("""
            app.url-schemes = [ hello ]
            app.mac { updates = aggressive, sparkle-options.SUAutomaticallyUpdate = false, file-associations = [ { extensions = [ hlo ], uti = com.example.HLO } ] }
        """)
        val plist = plist(project.make<Path>("info-plist", Machine.MACOS_AMD64).obj!!)
        // aggressive turns on checks every 3600 seconds, while sparkle-options overrides automatic
        // updating to false.
        assertEquals("true false 3600", listOf("SUEnableAutomaticChecks", "SUAutomaticallyUpdate", "SUScheduledCheckInterval").joinToString(" ") { "${plist[it]}" })
        // The URL type's name is localhost.hello, and it lists the configured scheme.
        assertEquals(listOf(mapOf("CFBundleURLName" to "localhost.hello", "CFBundleURLSchemes" to listOf("hello"))), plist["CFBundleURLTypes"])
        val type = (plist["CFBundleDocumentTypes"] as List<*>).single() as Map<*, *>
        // The UTI is lowercased both in the document type and in the imported declaration.
        assertEquals(listOf(listOf("hlo"), listOf("com.example.hlo")), listOf(type["CFBundleTypeExtensions"], type["LSItemContentTypes"]))
        assertEquals("com.example.hlo", ((plist["UTImportedTypeDeclarations"] as List<*>).single() as Map<*, *>)["UTTypeIdentifier"])
    }

    @Test
    fun `a native app without Contents MacOS is refused`() {
        val project = TestProject(dir, """app.mac.inputs = [ "readme.txt -> Contents/Resources/readme.txt" ]""").also { dir.resolve("readme.txt").writeText("x") }
        // Inputs with no Contents/MacOS give a UserError that names the missing folder.
        val e = assertThrows<UserError> { project.make<Path>("mac-app", Machine.MACOS_AMD64) }
        assertTrue(e.message.contains("no Contents/MacOS folder"), e.message)
    }
}
