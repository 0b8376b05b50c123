/*
 * Checks the HTML download pages the generator returns, keyed by language in the order requested:
 * the extra header goes in as is, the built-in template is translated, a template in the given
 * folder replaces it, and an unknown language is a user error.
 */
package hydraulic.conveyor.tasks

import hydraulic.conveyor.tasks.DownloadPageParams.Download
import hydraulic.utils.error.UserError
import java.net.URI
import java.nio.file.Path
import kotlin.io.path.div
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class DownloadPageGeneratorTest {
    @TempDir lateinit var dir: Path

    private val site = URI("https://example.com/app/")
    private fun params(languages: List<String>, vararg downloads: Pair<String, String>) = DownloadPageParams(
        "My App", "1.2", downloads.associate { (key, file) -> key to Download(site.resolve(file).toString()) },
        "icon.png", 256, languages, site, "<script src=\"x.js\"></script>", "Maker 1.0"
    )

    @Test
    fun `one language gives one page, with the extra header and the generator's name`() {
        val pages = DownloadPageGenerator(null).generate(params(listOf("en"), "winzip" to "app-windows.zip"))
        val html = pages.getValue("en")
        assertEquals(setOf("en"), pages.keys)
        assertTrue("<script src=\"x.js\"></script>" in html, "the extra header HTML goes in unescaped")
        assertTrue("Made with Maker 1.0" in html)
        assertFalse("App Installer" in html, "no MSIX section without an appinstaller download")
    }

    @Test
    fun `several languages give a page in each, a user template replaces the built-in one, an unknown language is refused`() {
        val pages = DownloadPageGenerator(null).generate(params(listOf("en", "de"), "tarball" to "app.tar.gz"))
        assertEquals(listOf("en", "de"), pages.keys.toList())
        assertTrue("<html lang=\"de\">" in pages.getValue("de") && "Herunterladen (.tar.gz)" in pages.getValue("de"))
        assertTrue("Download (.tar.gz)" in pages.getValue("en"))

        (dir / "download.html").writeText("{{displayName}}: {{t.download}}")
        // The folder's download.html is rendered alone, with {{t.download}} filled from the French
        // strings, so the page is exactly the template's output.
        assertEquals(mapOf("fr" to "My App: Télécharger"), DownloadPageGenerator(dir).generate(params(listOf("fr"))))

        // There are no strings for xx, so generate throws instead of returning pages.
        assertThrows<UserError> { DownloadPageGenerator(null).generate(params(listOf("xx"))) }
    }
}
