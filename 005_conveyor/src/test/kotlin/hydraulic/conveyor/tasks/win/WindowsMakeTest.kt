/*
 * Runs the Windows build tasks end to end on a TestProject whose only input is the bundled install
 * stub EXE, signed as CN=Hello and timestamped by a local TimestampServer. It then opens what the
 * tasks wrote and checks it. The helpers signer and authenticode verify CMS and Authenticode
 * signatures and return the signer's subject, which each test compares with CN=Hello. make takes
 * the task name, the target machine and optional config key/value overrides. The TimestampServer
 * request count shows how many signatures a task chain made. The site and Store tests add a
 * StubServer or MsStoreServer and point the project at it.
 */
package hydraulic.conveyor.tasks.win

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.tasks.StubServer
import hydraulic.conveyor.tasks.TestProject
import hydraulic.conveyor.tasks.warnings
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.conveyor.win.peResources
import hydraulic.utils.error.UserError
import java.io.ByteArrayInputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.io.path.deleteExisting
import kotlin.io.path.exists
import kotlin.io.path.div
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readBytes
import kotlin.io.path.readText
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import net.jsign.DigestAlgorithm
import net.jsign.Signable
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import stubs.windows.MsStoreServer
import stubs.windows.TimestampServer

class WindowsMakeTest {
    /**
     * JUnit gives each test a new folder; project copies hello.exe into it, and the project's
     * inputs resolve against it.
     */
    @TempDir lateinit var dir: Path

    /**
     * Every task is built for this target, which is why package names end in x64 or windows-amd64.
     */
    private val win = Machine.WINDOWS_AMD64

    /** A native app whose Windows input is an EXE (the built install stub), timestamped by the stand-in at [tsa]. */
    private fun project(tsa: String, extra: String = ""): TestProject {
        // The copy is named hello.exe so that the relative input in the config string below
        // resolves; the !! fails at once if the resource is missing.
        javaClass.getResourceAsStream("/launchers/windows/amd64/MSIXInstallStub.exe")!!.use { Files.copy(it, dir / "hello.exe") }
        return TestProject(dir, "app { windows.inputs = [ hello.exe ], windows.timestamping-server = \"$tsa\" }\n$extra")
    }

    /** Checks the single signer of [signed] against the certificate it carries and that it holds a timestamp; returns its subject. */
    private fun signer(signed: CMSSignedData): String {
        // single() asserts that there is exactly one signer, and the certificate is chosen by
        // matching that signer's id.
        val signer = signed.signerInfos.signers.single()
        val certificate = signed.certificates.getMatches(null).single { signer.sid.match(it) }
        assertTrue(signer.verify(JcaSimpleSignerInfoVerifierBuilder().build(certificate)))
        // The test requires the signer to carry this unsigned attribute, which the assertion
        // message names as the timestamp.
        assertNotNull(signer.unsignedAttributes?.get(ASN1ObjectIdentifier("1.3.6.1.4.1.311.3.3.1")), "timestamped")
        return certificate.subject.toString()
    }

    /** Checks that [exe]'s Authenticode signature covers the file as it is now; returns the signer. */
    private fun authenticode(exe: Path): String = Signable.of(exe.toFile()).use { pe ->
        val signed = CMSSignedData(pe.signatures.single().encoded)
        // ISO-8859-1 maps each byte to one char, so the DER of the signed content becomes a string
        // in which the file's raw digest can be searched for byte for byte.
        val content = (signed.signedContent.content as ASN1Encodable).toASN1Primitive().encoded.toString(Charsets.ISO_8859_1)
        // The file's digest is recomputed now, so a file changed after signing has a different
        // digest and fails this check.
        assertTrue(pe.computeDigest(DigestAlgorithm.SHA256).toString(Charsets.ISO_8859_1) in content, "the signature covers $exe")
        signer(signed)
    }

    @Test
    fun `the Windows app gets the app's icon and manifest and is signed, and zips`() = TimestampServer().use { tsa ->
        val project = project(tsa.url)
        // Only the files written to the output matter here, so the result type is left as Any.
        project.make<Any>("windows-app", win)
        val exe = project.output / "hello.exe"
        assertEquals("CN=Hello", authenticode(exe))
        // The icon group holds the app's icons in place of the stub's one, and the EXE manifest is added.
        val ico = project.make<Path>("windows-icon", win).obj!!.readBytes()
        val resources = peResources(exe)
        // The index of the last "14" marks the start of the icon group entry; the seven values
        // that follow are checked as type, name, language and size, then the manifest's type, name
        // and language.
        val group = resources.lastIndexOf("14")
        // The ICO header stores its image count little-endian in bytes 4 and 5. The group is 6
        // bytes plus 14 per image, so an icon with 3 images gives 6 + 14 * 3 = 48.
        assertEquals(listOf("14", "1", "1033", "${6 + 14 * (ico[4] + ico[5] * 256)}", "24", "1", "1033"), resources.subList(group, group + 7))

        // The zip task reuses the signed EXE from windows-app; the check below compares the bytes
        // exactly.
        project.make<Path>("windows-zip", win)
        ZipFile((project.output / "hello-1.0-windows-amd64.zip").toFile()).use { zip ->
            assertEquals(listOf("hello.exe"), zip.entries().toList().map { it.name })
            assertTrue(zip.getInputStream(zip.getEntry("hello.exe")).readBytes().contentEquals(exe.readBytes()))
        }
        // Only one timestamp request was made across the app, icon and zip tasks, so the icon and
        // zip steps did not sign again.
        assertEquals(1, tsa.served.get())
    }

    @Test
    fun `the MSIX package holds the signed app and update stub, its manifest and block map, and is signed`() = TimestampServer().use { tsa ->
        val project = project(tsa.url)
        val msix = project.make<Path>("windows-msix", win).obj!!
        // The output holds only the package and no loose files from the steps before it.
        assertEquals(listOf("hello-1.0.x64.msix"), project.output.listDirectoryEntries().map { it.name })
        ZipFile((project.output / "hello-1.0.x64.msix").toFile()).use { zip ->
            fun read(name: String) = zip.getInputStream(zip.getEntry(name)).readBytes()
            val files = listOf("hello.exe", "updatecheck.exe", "Assets/StoreLogo.png", "Assets/Square44x44Logo.png", "Assets/Square150x150Logo.png", "AppxManifest.xml")
            // Apart from the app's files, the package must hold only the block map, the content
            // types and the signature.
            assertEquals((files + listOf("AppxBlockMap.xml", "[Content_Types].xml", "AppxSignature.p7x")).sorted(), zip.entries().toList().map { it.name }.sorted())
            val manifest = read("AppxManifest.xml").decodeToString()
            for (expected in listOf("""<Identity Name="localhost.hello" Publisher="CN=Hello" Version="1.0.0.0" ProcessorArchitecture="x64"/>""",
                    """<Application Id="Hello" Executable="hello.exe"""", "<DisplayName>Hello</DisplayName>"))
                assertTrue(expected in manifest, expected)
            val blockMap = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ByteArrayInputStream(read("AppxBlockMap.xml"))).getElementsByTagName("File")
            // The block map lists every payload file, including the manifest, with backslash
            // paths, but not itself, the content types or the signature.
            assertEquals(files.map { it.replace('/', '\\') }.sorted(), (0 until blockMap.length).map { blockMap.item(it).attributes.getNamedItem("Name").nodeValue }.sorted())
            for (exe in listOf("hello.exe", "updatecheck.exe"))
                // Each EXE is written out because Signable reads a file. The packaged- prefix
                // keeps the project's input hello.exe from being overwritten.
                assertEquals("CN=Hello", authenticode((dir / "packaged-$exe").apply { writeBytes(read(exe)) }))
            val p7x = read("AppxSignature.p7x")
            // The .p7x has a 4-byte prefix before the CMS signature, so it is cut off before
            // parsing.
            assertEquals("CN=Hello", signer(CMSSignedData(p7x.copyOfRange(4, p7x.size))))
        }
        // The app, the stub and the package were timestamped by the stand-in.
        assertEquals(3, tsa.served.get())
        // The package for a Windows machine is the MSIX, in the MSIX task's folder.
        assertEquals(msix / "hello-1.0.x64.msix", project.make<Path>("package", win).obj)
        // Asking for the package does not add files beside the MSIX.
        assertEquals(listOf("hello-1.0.x64.msix"), project.output.listDirectoryEntries().map { it.name })
    }

    @Test
    fun `the MSIX is refused an update check stub of the app's own, and the escape hatch on a plain HTTP site`() = TimestampServer().use { tsa ->
        val project = project(tsa.url, "app.windows.manifests.msix.use-update-escape-hatch = true")
        assertTrue("only be used with HTTPS" in assertThrows<UserError> { project.make<Path>("windows-msix", win) }.message)
        // The second attempt lists both files as inputs by absolute path, which must be refused
        // for the reserved name even though the first refusal is still pending.
        Files.copy(dir / "hello.exe", dir / "updatecheck.exe")
        val e = assertThrows<UserError> { project.make<Path>("windows-msix", win, "app.windows.inputs" to "[ \"${dir / "hello.exe"}\", \"${dir / "updatecheck.exe"}\" ]") }
        assertTrue("may not include a file called updatecheck.exe" in e.message, e.message)
    }

    @Test
    fun `the app installer files point at the package on the site`() = TimestampServer().use { tsa ->
        val project = project(tsa.url)
        // app-installer builds the MSIX and adds the app installer file, the certificate, the
        // installer EXE and the PowerShell script beside it.
        project.make<Path>("app-installer", win)
        val out = project.output
        assertEquals(listOf("hello-1.0.x64.msix", "hello.appinstaller", "hello.crt", "hello.exe", "install.ps1"), out.listDirectoryEntries().map { it.name }.sorted())

        // The exact byte count pins the rendered file, so any change to its length fails here.
        assertEquals(4098, Files.size(out / "hello.appinstaller"))
        val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse((out / "hello.appinstaller").toFile()).documentElement
        assertEquals("http://localhost:1/hello/hello.appinstaller", root.getAttribute("Uri"))
        val main = root.getElementsByTagName("MainPackage").item(0).attributes
        assertEquals(listOf("localhost.hello", "CN=Hello", "1.0.0.0", "x64", "http://localhost:1/hello/hello-1.0.x64.msix"),
            listOf("Name", "Publisher", "Version", "ProcessorArchitecture", "Uri").map { main.getNamedItem(it).nodeValue })

        val script = (out / "install.ps1").readText()
        // Fails if any line feed is not preceded by a carriage return, so every line must end in
        // CRLF.
        assertFalse(Regex("[^\r]\n").containsMatchIn(script), "CRLF line ends")
        // The publisher id is computed from the subject, and the start command joins it to the
        // package name to form the family name.
        val id = MSIXPackageIdentity.computeMSIXPublisherId("CN=Hello")
        for (expected in listOf("\$CertName = \"CN=Hello\"\r\n\$FSName = \"hello\"\r\n\$PackageName = \"localhost.hello\"\r\n\$Site = \"http://localhost:1/hello\"\r\n",
                "\r\nstart \"shell:appsFolder\\localhost.hello_$id!Hello\""))
            assertTrue(expected in script, expected)
        assertFalse("BEGIN" in script || "example" in script)

        // The installer is the update stub, signed, with the app's data burned in; the certificate file is the signer's.
        val exe = out / "hello.exe"
        assertEquals("CN=Hello", authenticode(exe))
        // The bytes are searched as ISO-8859-1 text, so the NUL-terminated file name is found as
        // raw data inside the signed stub.
        assertTrue("hello.appinstaller\u0000" in exe.readBytes().toString(Charsets.ISO_8859_1))
        // The .crt must be the DER encoding of the one certificate in the installer's Authenticode
        // signature.
        val certificate = Signable.of(exe.toFile()).use { it.signatures.single().certificates.getMatches(null).single() }
        assertTrue((out / "hello.crt").readBytes().contentEquals(certificate.encoded))

        // A percent-encoded site URL is taken as it is.
        project.make<Path>("app-installer", win, "app.site.base-url" to "http://localhost:1/my%20hello")
        val uri = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse((out / "hello.appinstaller").toFile()).documentElement.getAttribute("Uri")
        assertEquals("http://localhost:1/my%20hello/hello.appinstaller", uri)
    }

    @Test
    fun `the installer escapes the publisher for PowerShell and XML, and leaves launch checks to the stub under aggressive updates`() = TimestampServer().use { tsa ->
        val project = project(tsa.url, "app.windows { certificate = \"self-signed by CN=Acme\\\\, Inc.\", updates { launch-check-frequency = 0, block-start = true } }")
        project.make<Path>("app-installer", win)
        // Windows writes the name as CN="Acme, Inc.", and the script escapes each inner quote with
        // a PowerShell backtick.
        assertTrue("\$CertName = \"CN=`\"Acme, Inc.`\"\"\r\n" in (project.output / "install.ps1").readText())
        val appInstaller = (project.output / "hello.appinstaller").readText()
        // In the XML attribute, the same quotes are written as &quot;.
        assertTrue("""Publisher="CN=&quot;Acme, Inc.&quot;"""" in appInstaller, appInstaller)
        // Under aggressive updates, the app installer keeps only the background check and has no
        // OnLaunch element; the stub does the checking at launch.
        assertTrue("<AutomaticBackgroundTask />" in appInstaller && "OnLaunch" !in appInstaller, appInstaller)
        ZipFile((project.output / "hello-1.0.x64.msix").toFile()).use { zip ->
            val manifest = zip.getInputStream(zip.getEntry("AppxManifest.xml")).readBytes().decodeToString()
            // The package's entry point is the update stub, which is passed hello.exe as its
            // parameter.
            assertTrue("""Executable="updatecheck.exe" EntryPoint="Windows.FullTrustApplication" uap10:Parameters="hello.exe"""" in manifest, manifest)
        }
    }

    @Test
    fun `the update check stub is rebuilt when the update flags it holds change`() = TimestampServer().use { tsa ->
        val project = project(tsa.url, "app { site.base-url = \"https://localhost:1/hello\", windows.manifests.msix.use-update-escape-hatch = true }")
        // The marker "hello.exe\0Hello\0" is 16 chars (9 + 1 + 5 + 1), so indexOf + 16 is the
        // first byte after it, which is the flags byte.
        fun flags(vararg keys: Pair<String, String>) = ZipFile((project.make<Path>("windows-msix", win, *keys).obj!! / "hello-1.0.x64.msix").toFile()).use { zip ->
            val data = zip.getInputStream(zip.getEntry("updatecheck.exe")).readBytes().toString(Charsets.ISO_8859_1)
            data[data.indexOf("hello.exe\u0000Hello\u0000") + 16].code
        }
        // With no overrides, the flags byte is 2.
        assertEquals(2, flags())
        // Changing only the update settings must change the byte to 3. A cached stub from the
        // first build would still read 2.
        assertEquals(3, flags("app.windows.updates.launch-check-frequency" to "0", "app.windows.updates.block-start" to "true"), "aggressive updates and escape hatch")
    }

    @Test
    fun `the app user model id is the package family name and application id`() {
        // This task only computes a string and signs nothing, so no timestamp server is started
        // and the unused URL at port 1 is never contacted.
        val result = project("http://127.0.0.1:1/").make<String>("app-user-model-id", win).obj
        assertEquals("localhost.hello_${MSIXPackageIdentity.computeMSIXPublisherId("CN=Hello")}!Hello", result)
    }

    @Test
    fun `the site check passes a first release and stops a re-upload or a publisher change, or warns`() = TimestampServer().use { tsa ->
        val site = dir / "site"
        StubServer("site_server.py", site, "--host", "127.0.0.2").use { server ->
            val project = project(tsa.url)
            val url = "app.site.base-url" to "http://127.0.0.2:${server.port}/"
            fun check(vararg keys: Pair<String, String>) = project.make<Any>("windows-site-check", win, url, *keys)
            // An empty site is a first release, so the check passes.
            check()

            (site / "hello-1.0.x64.msix").writeText("uploaded")
            assertTrue("already uploaded version" in assertThrows<UserError> { check() }.message)
            // With consistency checks set to warn, the same finding becomes a warning instead of
            // an error.
            assertTrue(warnings { check("app.site.consistency-checks" to "warn") }.any { "already uploaded version" in it })
            (site / "hello-1.0.x64.msix").deleteExisting()

            // The site of a release signed by another publisher, as conveyor made it.
            project.make<Path>("site", win, url, "app.windows.certificate" to "self-signed by CN=Other")
            Files.copy(project.output / "metadata.properties", site / "metadata.properties")
            val e = assertThrows<UserError> { check() }
            assertTrue("publisher is changing from 'CN=Other' to 'CN=Hello'" in e.message, e.message)
            // reinstall-if-required turns the publisher change into a warning that the app will be
            // reinstalled.
            assertTrue(warnings { check("app.windows.manifests.msix.reinstall-if-required" to "true") }.any { "reinstalled" in it })
            // Once the family name has changed, the app installer file is named after the new publisher too.
            project.make<Path>("app-installer", win, url)
            // The file name now carries the publisher id of CN=Hello.
            assertTrue((project.output / "hello-${MSIXPackageIdentity.computeMSIXPublisherId("CN=Hello")}.appinstaller").exists())
        }
    }

    @Test
    fun `a Store release replaces the pending submission with the package, for the identity the Store reserved`() = TimestampServer().use { tsa ->
        MsStoreServer("s").use { store ->
            System.setProperty("hydraulic.msstore.login-url", store.url)
            System.setProperty("hydraulic.msstore.api-url", store.url)
            val project = project(tsa.url, """app.windows.store { identity-name = localhost.hello, publisher = "CN=Hello", store-id = 9NSTORE, tenant-id = t, client-id = c }""")
            val secret = "app.windows.store.client-secret" to "s"
            // Without a client secret, the release fails and names the missing key.
            assertTrue("client-secret" in assertThrows<UserError> { project.make<Any>("ms-store-release", win) }.message)
            val e = assertThrows<UserError> { project.make<Any>("ms-store-release", win, secret, "app.windows.store.publisher" to "CN=Other") }
            assertTrue("must be the one the Store reserved" in e.message, e.message)
            // Both refusals happen before any request reaches the Store.
            assertTrue(store.requests.isEmpty())

            project.make<Any>("ms-store-release", win, secret)
            // Expected sequence: get a token, read the app, delete the pending submission, create
            // a new one, update it, upload the blob, commit, then read its status.
            assertEquals(listOf("POST /t/oauth2/token", "GET /v1.0/my/applications/9NSTORE", "DELETE /v1.0/my/applications/9NSTORE/submissions/pending-1",
                "POST /v1.0/my/applications/9NSTORE/submissions", "PUT /v1.0/my/applications/9NSTORE/submissions/submission-1", "PUT /blob/submission-1",
                "POST /v1.0/my/applications/9NSTORE/submissions/submission-1/commit", "GET /v1.0/my/applications/9NSTORE/submissions/submission-1"), store.requests)
            // The earlier package goes, the new one is uploaded in a zip.
            assertTrue(""""fileName":"old.msix","fileStatus":"PendingDelete"""" in store.submissionUpdate!!, store.submissionUpdate)
            assertTrue(""""fileName":"hello-1.0.x64.msix","fileStatus":"PendingUpload"""" in store.submissionUpdate!!, store.submissionUpdate)
            // The uploaded blob must be a zip holding only the MSIX.
            ZipInputStream(ByteArrayInputStream(store.blobs["submission-1"])).use { zip ->
                assertEquals(listOf("hello-1.0.x64.msix"), generateSequence { zip.nextEntry }.map { it.name }.toList())
            }
        }
    }
}
