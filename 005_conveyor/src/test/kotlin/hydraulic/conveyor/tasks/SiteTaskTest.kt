package hydraulic.conveyor.tasks

import hydraulic.app.printables.globalWarningHooks
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.utils.error.UserError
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
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class SiteTaskTest {
    @TempDir lateinit var dir: Path

    private val out get() = dir / "output"

    /** The site build of an app with an SVG icon and the site inputs app.deb and debian/Release, plus [conf] inside `app`. */
    private fun build(conf: String): ConveyorBuildContext {
        (dir / "icon.svg").writeText("""<svg xmlns="http://www.w3.org/2000/svg" width="100" height="100"><rect width="100" height="100" fill="#36c"/></svg>""")
        (dir / "extra/debian").createDirectories().resolve("Release").writeText("release")
        (dir / "extra/app.deb").writeText("deb")
        val config = appConfig(dir, "app { fsname = app, version = 1.0, display-name = \"My App\", icons = [ icon.svg ], mac = null, windows = null\n" +
                "site { inputs = [ extra ], export-keys = [ app.version ] }\n$conf }")
        return siteBuild(dir, config) { build ->
            val site = SiteTask(build, config, build, SiteLogoTask(build, config))
            listOf(site, CopiedSiteTask(site, config.site, config))
        }
    }

    private fun make(conf: String, task: String) = build(conf).run { makeAndClose(taskByName(task)) }

    @Test
    fun `a site holds the page, the exported keys and the icon, and a second make uses the cache`() {
        make("site.base-url = \"http://localhost/app\"", "site")
        assertTrue("<h1>My App</h1>" in (out / "download.html").readText())
        assertEquals("1.0", Properties().apply { (out / "metadata.properties").reader().use { load(it) } }["app.version"])
        assertTrue((out / "icon.svg").exists() && (out / "app.deb").exists())
        assertTrue(make("site.base-url = \"http://localhost/app\"", "site").fromCache.any { it is SiteTask })
    }

    @Test
    fun `an Apache site in several languages has a page for each and an htaccess for MultiViews`() {
        make("site { base-url = \"http://localhost/app\", web-server = apache2, languages = [ en, de ] }", "site")
        assertTrue("Herunterladen" in (out / "download.html.de").readText() && (out / "download.html.en").exists())
        assertFalse((out / "download.html").exists())
        val htaccess = (out / ".htaccess").readText()
        assertTrue("Options MultiViews" in htaccess && "LanguagePriority en de" in htaccess && "AddLanguage de .de" in htaccess, htaccess)
    }

    @Test
    fun `a site copied to a folder passes the range check only where the server supports ranges`() {
        val published = dir / "published"
        StubServer("site_server.py", published).use { server ->
            make("site { base-url = \"http://127.0.0.1:${server.port}/\", copy-to = \"$published\" }", "copied-site")
        }
        assertTrue((published / "download.html").exists() && (published / "debian/Release").exists())

        StubServer("site_server.py", published, "--no-ranges").use { server ->
            val conf = "site { base-url = \"http://127.0.0.1:${server.port}/\", copy-to = \"$published\" }"
            assertTrue("range requests" in assertThrows<UserError> { make(conf, "copied-site") }.message!!)
            val warnings = ArrayList<CharSequence>()
            val hook: (CharSequence) -> Unit = { warnings += it }
            globalWarningHooks += hook
            try {
                make("$conf\nsite.consistency-checks = warn", "copied-site")
            } finally {
                globalWarningHooks -= hook
            }
            assertTrue(warnings.any { "range requests" in it }, warnings.toString())
        }
    }

    @Test
    fun `an S3 copy puts the stable files first, under the key prefix, with their content types`() {
        val s3 = dir / "s3"
        StubServer("s3_server.py", s3).use { server ->
            System.setProperty(CopiedSiteTask.S3_ENDPOINT_PROPERTY, "http://127.0.0.1:${server.port}")
            try {
                make("""site { base-url = "http://127.0.0.1:1/", copy-to = "s3:bucket/releases/app", consistency-checks = none
                        s3 { region = us-east-1, access-key-id = id, secret-access-key = secret } }""", "copied-site")
            } finally {
                System.clearProperty(CopiedSiteTask.S3_ENDPOINT_PROPERTY)
            }
        }
        val puts = (s3 / "puts.log").readLines()
        assertEquals("releases/app/app.deb application/octet-stream", puts.first())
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
                val conf = """site { base-url = "https://github.com/o/r/releases/latest/download", github { oauth-token = t, pages-branch = pages } }"""
                make(conf, "copied-site")
                assertTrue("already a GitHub Release" in assertThrows<UserError> { make(conf, "copied-site") }.message!!)
            } finally {
                System.clearProperty(CopiedSiteTask.GITHUB_API_PROPERTY)
            }
        }
        assertEquals(setOf("app.deb", "metadata.properties"), (github / "releases/1.0").listDirectoryEntries().map { it.name }.toSet())
        assertEquals(setOf("download.html", "icon.svg"), (github / "branches/pages").listDirectoryEntries().map { it.name }.toSet())
    }
}
