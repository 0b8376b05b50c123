/*
 * Fetches metadata.properties from the site's base URL and keeps the outcome as a Result, so build
 * never throws for network or parse errors. The HTTP status decides the outcome: a non-404 HTTP
 * error is logged and stored as a failure, and any other exception is stored without logging.
 * summarize turns the outcome into text. ignoringKnownCornerCases unwraps it for callers: a 403,
 * or a connection error to a listed host, becomes null with a warning, and every other failure is
 * rethrown. Until build runs, result holds a placeholder failure.
 */
package hydraulic.conveyor.tasks

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.HTTP
import hydraulic.utils.grabbag.HTTPException

import java.io.StringReader
import java.net.ConnectException
import java.net.URI
import java.util.Properties

import org.tinylog.kotlin.Logger

/**
 * Downloads the site's metadata.properties file. A missing file (404) is a successful result of null.
 */
@BaseScope
class DownloadMetadataTask(appConfig: AppConfig) : BuildTaskWithResult<Result<Properties?>> {
    private val config = appConfig.site

    override var result: Result<Properties?> = Result.failure(IllegalStateException("Metadata not initialized"))
        private set

    override fun build(shell: Shell) {
        result = try {
            val url = config.baseURL.resolve("metadata.properties")
            val propertiesStr = HTTP.requestAsString(url)
            val properties = Properties()
            properties.load(StringReader(propertiesStr))
            Result.success(properties)
        } catch (e: HTTPException) {
            if (e.statusCode == 404) Result.success(null)
            else {
                Logger.error(e)
                Result.failure(e)
            }
        } catch (e: Exception) {
            // Covers connection failures and Properties.load errors; ConnectException is given
            // special handling later, in ignoringKnownCornerCases.
            Result.failure(e)
        }
    }

    /**
     * A port of -1 means none was given, so host example.com with port -1 gives "example.com", and
     * with port 8080 gives "example.com:8080".
     */
    private fun URI.getHostPort(): String = "$host${if (port >= 0) ":$port" else ""}"

    override fun summarize(): String =
            if (result.isSuccess) {
                result.getOrThrow()?.toString() ?: "<not found>"
            } else {
                // Safe to force, because a Result that is not a success always holds an exception.
                val e = result.exceptionOrNull()!!
                if (e is HTTPException) {
                    "HTTP error ${e.statusCode} fetching ${e.uri}"
                } else {
                    "$e"
                }
            }

    val ignoringKnownCornerCases: Properties? get() {
        return try {
            // Rethrows the stored exception itself, so the catches below see the original
            // HTTPException or ConnectException.
            result.getOrThrow()
        } catch (e: HTTPException) {
            if (e.statusCode == 403) {
                // Under consistency-check mode ERROR this throws; otherwise it may warn and
                // return, and the code goes on to treat the site as having no releases yet.
                RemoteSiteCheckTask.siteCheckFailure(null, config,
                    "Could not download ${config.baseURL}/metadata.properties due to " +
                    "receiving 403 Permission Denied. This can happen when using Amazon S3 buckets that don't have " +
                    "the s3:ListBucket permission.")
                PrintUtils.warnOnce("Assuming this will be the first release.")
                null
            } else {
                throw e
            }
        } catch (e: ConnectException) {
            // Compares only the host, so the port in baseURL plays no part in whether the error is
            // ignored.
            if (config.ignoreConnectionErrorForHosts.contains(config.baseURL.host)) {
                PrintUtils.warnOnce("Could not connect to ${config.baseURL.getHostPort()}. " +
                        "Assuming this will be the first release.")
                null
            } else {
                throw UserError("Could not connect to ${config.baseURL.getHostPort()}. " +
                        "If the site doesn't exist yet and you're testing Conveyor, you can " +
                        "bypass this check by adding `app.site.ignore-connection-error-for-hosts += ${config.baseURL.host}` to your config.",
                        e)
            }
        }
    }
}
