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

/** Checks the state of the remote site to decide which layout to use. */
@BaseScope
class RemoteSiteCheckTask(appConfig: AppConfig, private val metadataTask: DownloadMetadataTask) : BuildTaskWithResult<RemoteSiteCheckTask.Result> {
    /**
     * True selects the flat Debian layout, with no debian/ subdirectory on the site.
     */
    data class Result(val shouldUseFlatDebianLayout: Boolean)

    private val config = appConfig.site

    override lateinit var result: Result
        private set

    override fun build(shell: Shell) {
        val flat: Boolean = try {
            // Checks run in priority order: an explicit config value, then localhost, then GitHub
            // release URLs, and only then the network.
            if (config.flat != null) {
                // Didn't detect, user told us
                config.flat!!
            } else if (config.baseURL.host in listOf("localhost", "127.0.0.1")) {
                // Local sites are treated as non-flat.
                false
            } else if (config.baseURL.host == "github.com" && config.baseURL.path.contains("/releases/latest/download/")) {
                // GitHub release downloads use the flat layout.
                // Example URL: https://github.com/whatever/releases/latest/download/
                true
            } else if (metadataTask.result.getOrThrow() == null) {
                // Didn't detect but we're hoping this will be the first release, so use the default
                false
            } else {
                // Metadata exists, so the layout is non-flat if debian/Release is present.
                !HTTP.exists(config.baseURL.resolve("debian/Release"))
            }
        } catch (e: Exception) {
            // Any failure while probing the remote site is reported as a site check failure.
            siteCheckFailure(e, config,
                    "Failed to probe ${config.baseURL} to discover the layout in use. "
                            + "If the site isn't reachable yet, try setting key 'app.site.flat = false' in your conveyor.conf file.")
            // If we get here the problem must be being ignored, so guess.
            false
        }
        // This runs only after the try or catch has produced a value, so result is always set when
        // build returns normally.
        Logger.debug { "Concluded that the site should be " + if (flat) "flat." else "non-flat." }
        result = Result(flat)
    }

    companion object {
        /**
         * Behaviour depends on the consistency mode: ERROR throws a UserError, WARN prints the
         * message once, and any other mode does nothing.
         */
        fun siteCheckFailure(exception: Throwable?, siteConfig: SiteConfig, msg: String) {
            when (siteConfig.consistencyChecks) {
                SiteConfig.ConsistencyCheckMode.ERROR -> throw UserError(
                        "$msg If you really need to override this, set key `app.site.consistency-checks` to `warn`. " +
                                "Please read the guidebook to understand this check.",
                        exception,
                        includeStack = true
                )

                SiteConfig.ConsistencyCheckMode.WARN -> PrintUtils.warnOnce(MimeTypedString.markdown(buildString {
                    append(msg)
                    if (exception != null) {
                        append(" Underlying cause of failure: ")
                        // Only the cause's message (or, without one, its type) is appended; its
                        // stack trace is shown only in ERROR mode.
                        append(exception.message ?: exception.toString())
                    }
                }))
                else -> {}
            }
        }
    }
}
