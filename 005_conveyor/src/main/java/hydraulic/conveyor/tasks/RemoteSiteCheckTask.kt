package hydraulic.conveyor.tasks

import dev.hydraulic.types.mimetyped.MimeTypedString

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.SiteConfig
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.HTTP

import org.tinylog.Logger

@BaseScope
class RemoteSiteCheckTask(
    private val config: AppConfig,
) : BuildTaskWithResult<RemoteSiteCheckTask.Result> {
    data class Result(val shouldUseFlatDebianLayout: Boolean)

    /**
     * Set only by build; reading result before build runs throws.
     */
    private lateinit var storedResult: Result
    override val result: Result
        get() = storedResult

    override fun build(shell: Shell) {
        fun resolve(name: String) = config.site.baseURL.resolve(name)

        var useFlat = false
        try {
            val flat = config.site.flat
            // An explicit setting always wins over probing the site.
            if (flat != null) {
                useFlat = flat
            } else {
                val baseURL = config.site.baseURL
                val inferredFlat = when {
                    // Local test servers are assumed to use the Debian layout without any network
                    // probe.
                    arrayOf("localhost", "127.0.0.1").contains(baseURL.host) -> false
                    // Assume that a static site stored on GitHub Releases is laid out flat.
                    baseURL.host == "github.com" && baseURL.path.contains("/releases/latest/download/") -> true
                    // Flat means metadata sits at the root with no Debian repository index beside
                    // it; two HTTP checks decide this.
                    HTTP.exists(resolve("metadata.properties")) && !HTTP.exists(resolve("debian/Release")) -> true
                    else -> false
                }
                useFlat = inferredFlat
            }
        } catch (e: Exception) {
            // In ERROR mode this rethrows as a UserError, so the fallback below only applies in
            // WARN or other modes.
            siteCheckFailure(e, config.site, "Failed to probe ${config.site.baseURL} to discover the layout in use. If the site isn't reachable yet, try setting key 'app.site.flat = false' in your conveyor.conf file.")
            useFlat = false  // Default to traditional Debian layout
        }

        Logger.debug { "Concluded that the site should be ${if (useFlat) "flat." else "non-flat."}" }
        storedResult = Result(useFlat)
    }

    companion object {
        fun siteCheckFailure(exception: Throwable?, siteConfig: SiteConfig, msg: String) {
            // ERROR aborts the build, WARN prints the message once, and any other mode silently
            // ignores the failure.
            when (siteConfig.consistencyChecks) {
                SiteConfig.ConsistencyCheckMode.ERROR ->
                    throw UserError(
                        "$msg If you really need to override this, set key `app.site.consistency-checks` to `warn`. Please read the guidebook to understand this check.",
                        exception,
                        true
                    )

                SiteConfig.ConsistencyCheckMode.WARN -> PrintUtils.warnOnce(MimeTypedString.markdown(StringBuilder().apply {
                    append(msg)
                    // Appends the cause only when an exception exists, since callers may report
                    // failures with no exception.
                    if (exception != null)
                        append(" Underlying cause of failure: ${exception.message}")
                }.toString()))

                else -> { }
            }
        }
    }
}
