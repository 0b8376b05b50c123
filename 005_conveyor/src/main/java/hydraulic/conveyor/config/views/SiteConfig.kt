package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import dev.hydraulic.types.machines.CPUArchitecture
import hydraulic.config.*
import hydraulic.factory.config.InputDefinition
import hydraulic.utils.grabbag.UserInput
import java.net.URI

/** A site that packages are downloaded from. */
interface DownloadSiteInfo {
    val baseURL: URI

    /** Where the file [fileName] of a package is published. */
    fun packagesDirectoryURL(fileName: String): URI = baseURL.resolve(fileName)
}

/** The `app.site` section: the download site and where it is published. */
class SiteConfig(private val obj: Config) : DownloadSiteInfo {
    /**
     * Ends in exactly one slash, so packagesDirectoryURL and appcastURL resolve file names inside
     * the site's last folder rather than replacing it.
     */
    override val baseURL: URI by obj.reqAndConvert { url: String -> UserInput.url(url.removeSuffix("/") + "/") }
    val flat: Boolean? by obj.opt(preread = true)
    val consistencyChecks: ConsistencyCheckMode by obj.req()
    /**
     * Read once when the section is made, not on each access.
     */
    val inputs: List<InputDefinition> = InputDefinition.fromConfig("inputs", obj)
    val languages: List<String> by obj.req()
    val webServer: WebServer by obj.req()
    val extraHeaderHTML: String by obj.optOr("")
    val exportKeys: List<String> by obj.optOr(emptyList())
    val displayName: String by obj.req()
    val copyTo: String? by obj.opt(preread = true)
    val s3: S3? by obj.opt(preread = true)
    val github: GitHub? by obj.opt(preread = true)
    val ignoreConnectionErrorForHosts: List<String> by obj.optOr(emptyList())

    /** The Sparkle appcast for Macs with [cpu]. */
    fun appcastURL(cpu: CPUArchitecture): URI = baseURL.resolve("appcast-${cpu.identifier}.rss")

    /**
     * Only present when `s3` is set; then all three keys must be given.
     */
    class S3(obj: Config) {
        val region: String by obj.req()
        val accessKeyId: String by obj.req()
        val secretAccessKey: String by obj.req()
    }

    /**
     * Only present when `github` is set; the token is required and the pages branch is optional.
     */
    class GitHub(obj: Config) {
        val oauthToken: String by obj.req()
        val pagesBranch: String by obj.optOr("")
    }

    /** What a failed check of the published site does. */
    enum class ConsistencyCheckMode { ERROR, WARN, NONE }

    /** The web server the site is hosted on, which decides the extra files generated for it. */
    enum class WebServer { APACHE2, OTHER }
}
