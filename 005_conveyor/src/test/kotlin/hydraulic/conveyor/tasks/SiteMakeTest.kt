package hydraulic.conveyor.tasks

import hydraulic.conveyor.mac.AppleServicesStub
import hydraulic.conveyor.mac.machO
import hydraulic.utils.error.UserError
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import kotlin.io.path.createDirectories
import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readLines
import kotlin.io.path.readText
import kotlin.io.path.reader
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import stubs.windows.TimestampServer

class SiteMakeTest {
    @TempDir lateinit var dir: Path

    private val out get() = dir / "output"

    private fun icon() = (dir / "icon.svg").writeText("""<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 10 10"><rect width="10" height="10" fill="#36c"/></svg>""")

    /** A project with an SVG icon, [conf] inside `app`, and the site inputs app.deb and debian/Release. */
    private fun project(conf: String = ""): TestProject {
        // The site input is the extra folder, whose contents land at the site's root, which is why
        // the tests look for app.deb and debian/Release directly under output.
        icon()
        (dir / "extra/debian").createDirectories().resolve("Release").writeText("release")
        (dir / "extra/app.deb").writeText("deb")
        // conf goes inside the app block after a newline, so callers write keys relative to app.
        return TestProject(dir, "app { icons = [ icon.svg ], site.inputs = [ extra ]\n$conf }")
    }

    private fun properties(file: Path) = Properties().apply { file.reader().use { load(it) } }

    @Test
    fun `make site gathers the packages of every OS, links them from the page and lists them in the update files`() = TimestampServer().use { tsa ->
        AppleServicesStub.url
        icon()
        (dir / "linux/bin").createDirectories().resolve("hello").writeText("#!/bin/sh\necho hello\n")
        (dir / "linux/bin/hello").toFile().setExecutable(true, false)
        // A real Windows executable from the test resources; the !! fails the test at once if the
        // resource is missing.
        javaClass.getResourceAsStream("/launchers/windows/amd64/MSIXInstallStub.exe")!!.use { Files.copy(it, (dir / "windows").createDirectories() / "hello.exe") }
        machO(dir / "mac/Contents/MacOS/hello")
        // revision = 2 shows up in package names, e.g. hello-1.0-2.x64.msix and
        // debian/hello_1.0-2_amd64.deb, and in app.revision.
        val project = TestProject(dir, """app { revision = 2, icons = [ icon.svg ], linux.inputs = [ linux ], mac.inputs = [ mac ]
            windows { inputs = [ windows ], timestamping-server = "${tsa.url}" } }""")
        project.make<Path>("site")

        val page = (out / "download.html").readText()
        // Every package must both exist and be linked from the page under the site base URL that
        // TestProject sets.
        for (file in listOf("hello.exe", "hello-1.0-2.x64.msix", "hello.appinstaller", "hello-1.0-windows-amd64.zip", "hello-1.0-mac-amd64.zip",
                "hello-1.0-mac-aarch64.zip", "launch.mac", "debian/hello_1.0-2_amd64.deb", "hello-1.0-linux-amd64.tar.gz")) {
            assertTrue((out / file).exists(), file)
            assertTrue("http://localhost:1/hello/$file" in page, file)
        }
        // Each value loses what follows its last colon before comparison: a value without one,
        // like 1.0, is kept whole, and mac-amd64.known-versions is expected to read
        // 1.0.2:hello-1.0-mac-amd64.zip up to that colon.
        assertEquals(listOf("1.0", "2", "1.0.2:hello-1.0-mac-amd64.zip"), properties(out / "metadata.properties").let { p ->
            listOf("app.version", "app.revision", "mac-amd64.known-versions").map { p.getProperty(it).substringBeforeLast(":") } })
        for (cpu in listOf("amd64", "aarch64"))
            assertTrue("url=\"http://localhost:1/hello/hello-1.0-mac-$cpu.zip\"" in (out / "appcast-$cpu.rss").readText())
        assertTrue("Filename: debian/hello_1.0-2_amd64.deb" in (out / "debian/Packages").readText())
        assertTrue((out / "debian/InRelease").exists() && (out / "hello.appinstaller").readText().contains("hello-1.0-2.x64.msix"))

        // A second make finds everything in the cache, and says so.
        val printed = ByteArrayOutputStream()
        val stdout = System.out
        // Output is captured with autoflush on, and the finally restores the real stdout even if
        // the make throws, so later tests still print.
        System.setOut(PrintStream(printed, true))
        try { project.make<Path>("site") } finally { System.setOut(stdout) }
        assertTrue("Site: used the cached result." in printed.toString(), printed.toString())
        // A misspelled task name is a user error whose message lists the task names, starting with
        // app.
        assertTrue("There is no task called 'sight'. The tasks are: app, " in assertThrows<UserError> { project.make<Any>("sight") }.message)

        // With Mac signing off, only the site changes when Mac self-signing is turned off: it drops the launch script.
        assertTrue((project.make<Path>("site", null, "app.mac.sign" to "false").obj!! / "launch.mac").exists())
        // Adding a certificate as well leaves it out.
        assertFalse((project.make<Path>("site", null, "app.mac.sign" to "false", "app.mac.certificate" to "apple.cer").obj!! / "launch.mac").exists())
    }

    @Test
    fun `an Apache site in several languages has a page for each from the user's template and an htaccess for MultiViews`() {
        val project = project("site { web-server = apache2, languages = [ en, de ], export-keys = [ app.version, app.channel ] }, channel = beta")
        (dir / "extra/download.html").writeText("{{displayName}}: {{t.download}}")
        project.make<Path>("site")
        assertEquals("Hello: Herunterladen", (out / "download.html.de").readText())
        assertEquals("Hello: Download", (out / "download.html.en").readText())
        // Only per-language pages are written, named download.html.<lang>, and the template in
        // extra isn't copied as download.html either.
        assertFalse((out / "download.html").exists())
        val htaccess = (out / ".htaccess").readText()
        // MultiViews lets Apache pick the page by language; the priority follows the order of the
        // languages list, en before de.
        assertTrue("Options MultiViews" in htaccess && "LanguagePriority en de" in htaccess && "AddLanguage de .de" in htaccess, htaccess)
        assertTrue((out / "icon.svg").exists() && (out / "app.deb").exists() && (out / "debian/Release").exists())
        // The metadata holds the exported keys' values, also when only a value changes.
        assertEquals("beta", properties(out / "metadata.properties").getProperty("app.channel"))
        // Changing only the value of an exported key reaches the new metadata, so the cached site
        // isn't reused for it.
        assertEquals("stable", properties(project.make<Path>("site", null, "app.channel" to "stable").obj!! / "metadata.properties").getProperty("app.channel"))
    }

    @Test
    fun `a site copied to a folder passes the range check only where the server supports ranges`() {
        val published = dir / "published"
        val project = project("site.copy-to = \"$published\"")
        StubServer("site_server.py", published).use { server ->
            project.make<Any>("copied-site", null, "app.site.base-url" to "http://127.0.0.1:${server.port}/")
        }
        assertTrue((published / "download.html").exists() && (published / "debian/Release").exists())

        StubServer("site_server.py", published, "--no-ranges").use { server ->
            val url = "app.site.base-url" to "http://127.0.0.1:${server.port}/"
            assertTrue("range requests" in assertThrows<UserError> { project.make<Any>("copied-site", null, url) }.message)
            val warnings = warnings { project.make<Any>("copied-site", null, url, "app.site.consistency-checks" to "warn") }
            assertTrue(warnings.any { "range requests" in it }, warnings.toString())
        }
    }

    @Test
    fun `an S3 copy puts the stable files first, under the key prefix, with their content types`() {
        val s3 = dir / "s3"
        StubServer("s3_server.py", s3).use { server ->
            System.setProperty(CopiedSiteTask.S3_ENDPOINT_PROPERTY, "http://127.0.0.1:${server.port}")
            try {
                // copy-to names the bucket and then the key prefix releases/app.
                project("""site { copy-to = "s3:bucket/releases/app", consistency-checks = none
                        s3 { region = us-east-1, access-key-id = id, secret-access-key = secret } }""").make<Any>("copied-site")
            } finally {
                System.clearProperty(CopiedSiteTask.S3_ENDPOINT_PROPERTY)
            }
        }
        val puts = (s3 / "puts.log").readLines()
        assertEquals("releases/app/app.deb application/octet-stream", puts.first())
        // The rest are compared as a set, since only the package is required to come first.
        assertEquals(setOf("releases/app/debian/Release text/plain", "releases/app/download.html text/html",
            "releases/app/icon.svg image/svg+xml", "releases/app/metadata.properties text/plain"), puts.drop(1).toSet())
        assertEquals("deb", (s3 / "bucket/releases/app/app.deb").readText())
    }

    @Test
    fun `a GitHub copy releases the packages and commits the pages to the pages branch, once per version`() {
        val github = dir / "github"
        StubServer("github_server.py", github).use { server ->
            System.setProperty(CopiedSiteTask.GITHUB_API_PROPERTY, "http://127.0.0.1:${server.port}")
            try {
                val project = project("""site { base-url = "https://github.com/o/r/releases/latest/download", github { oauth-token = t, pages-branch = pages } }""")
                project.make<Any>("copied-site")
                assertTrue("already a GitHub Release" in assertThrows<UserError> { project.make<Any>("copied-site") }.message)
                // A new version makes a new release and commits onto the pages branch that the
                // first copy created.
                project.make<Any>("copied-site", null, "app.version" to "1.1")  // onto the existing pages branch
            } finally {
                System.clearProperty(CopiedSiteTask.GITHUB_API_PROPERTY)
            }
        }
        for (version in listOf("1.0", "1.1"))
            // Each version's release holds only app.deb and metadata.properties, while the pages
            // go to the branch.
            assertEquals(setOf("app.deb", "metadata.properties"), (github / "releases/$version").listDirectoryEntries().map { it.name }.toSet())
        assertEquals(setOf("download.html", "icon.svg"), (github / "branches/pages").listDirectoryEntries().map { it.name }.toSet())
    }

    /** Whether make remote-site-check picks the flat layout for a site at [url], with the config [keys] set. */
    private fun flat(project: TestProject, url: String, vararg keys: Pair<String, String>): Boolean =
        project.make<RemoteSiteCheckTask.Result>("remote-site-check", null, "app.site.base-url" to url, *keys).obj!!.shouldUseFlatDebianLayout

    @Test
    fun `the layout comes from the config, from the kind of host, or from what the site serves`() {
        val project = TestProject(dir, "")
        assertTrue(flat(project, "http://127.0.0.2:1/", "app.site.flat" to "true"))
        // localhost is among the hosts whose connection errors TestProject ignores, so an
        // unreachable site there is taken as non-flat rather than failing.
        assertFalse(flat(project, "http://localhost:1/"))
        // A GitHub releases URL is flat by its host alone.
        assertTrue(flat(project, "https://github.com/o/r/releases/latest/download"))

        // 127.0.0.2 is this machine too, but not a name the check takes as local.
        val served = dir / "served"
        StubServer("site_server.py", served, "--host", "127.0.0.2").use { server ->
            val url = "http://127.0.0.2:${server.port}/"
            assertFalse(flat(project, url), "a site without metadata.properties gets its first release, non-flat")
            (served / "metadata.properties").writeText("app.version=0.9\n")
            assertTrue(flat(project, url), "a published site without debian/Release is flat")
            (served / "debian").createDirectories().resolve("Release").writeText("")
            assertFalse(flat(project, url))
            // download-metadata reads the served metadata.properties; the task object is taken
            // from the result to reach its parsed map.
            val metadata = project.make<Any>("download-metadata", null, "app.site.base-url" to url).task as DownloadMetadataTask
            assertEquals("0.9", metadata.ignoringKnownCornerCases!!["app.version"])
        }
    }

    @Test
    fun `an unreachable site fails the checks, unless the config says to warn or names the host`() {
        val project = TestProject(dir, "")
        // Binding port 0 takes a free port, and closing it at once leaves one that is most likely
        // refused.
        val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.2")).use { it.localPort }
        val url = "http://127.0.0.2:$port/"
        assertTrue("Failed to probe" in assertThrows<UserError> { flat(project, url) }.message)
        val warnings = warnings { assertFalse(flat(project, url, "app.site.consistency-checks" to "warn")) }
        assertTrue(warnings.any { "Failed to probe" in it && it.endsWith("cause of failure: java.net.ConnectException") }, warnings.toString())

        // The earlier release's metadata: none for a host whose connection errors are ignored, an error for any other.
        val metadata = { site: String -> project.make<Any>("download-metadata", null, "app.site.base-url" to site).task as DownloadMetadataTask }
        // For localhost, on the same closed port, there is no earlier release's metadata and no
        // error.
        assertNull(metadata("http://localhost:$port/").ignoringKnownCornerCases)
        assertTrue("ignore-connection-error-for-hosts += 127.0.0.2" in assertThrows<UserError> { metadata(url).ignoringKnownCornerCases }.message)
    }
}
