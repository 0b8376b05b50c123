package hydraulic.conveyor.tasks

import com.samskivert.mustache.Mustache
import hydraulic.utils.error.UserError
import java.io.StringWriter
import java.nio.file.Path
import java.util.Properties
import kotlin.io.path.div
import kotlin.io.path.readText

/**
 * Renders download pages from the Mustache template `download.html` in [templateDir], or from the
 * built-in one when [templateDir] is null. The template sees the [DownloadPageParams], `lang` (the
 * page's language code), `hasLinux`, and the page's strings in that language as `t`.
 */
class DownloadPageGenerator(private val templateDir: Path?) {
    /** The page in each of [DownloadPageParams.languageCodes], keyed by language code. */
    fun generate(params: DownloadPageParams): Map<String, String> {
        val text = templateDir?.let { (it / "download.html").readText() }
            ?: javaClass.getResourceAsStream("download.html")!!.use { String(it.readBytes()) }
        // With a default value, a name the template uses but no context supplies renders as empty
        // text instead of failing the render.
        val template = Mustache.compiler().defaultValue("").compile(text)
        // Linux gets a section when there is a Debian package or a tarball download.
        val hasLinux = params.hasDebian || "tarball" in params.downloadURLs
        // The template is compiled once and run once per language. The map is the inner context,
        // so its `lang`, `t` and `hasLinux` hide any [params] members of the same names.
        return params.languageCodes.associateWith { lang ->
            StringWriter().also { template.execute(mapOf("lang" to lang, "t" to strings(lang), "hasLinux" to hasLinux), params, it) }.toString()
        }
    }

    /** The page's strings in [lang], or in its base language for a regional code such as `de-AT`. */
    private fun strings(lang: String): Properties {
        // The exact code wins. For example, "de-AT" tries de-AT.properties, then de.properties,
        // and only then fails.
        val stream = javaClass.getResourceAsStream("download-page/$lang.properties")
            ?: javaClass.getResourceAsStream("download-page/${lang.substringBefore('-')}.properties")
            ?: throw UserError("The download page has not been translated to '$lang', named in app.site.languages.")
        return Properties().apply { stream.reader().use { load(it) } }
    }
}
