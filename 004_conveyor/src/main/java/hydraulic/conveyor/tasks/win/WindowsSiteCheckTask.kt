/*
 * Checks a Windows MSIX build against its download site before publishing. It looks for whether
 * this version's package file is already uploaded, and whether the package family name or
 * publisher differs from the metadata previously downloaded from the site. Control runs entirely
 * through build: local hosts are skipped, the package URL is probed, and then the metadata task's
 * result is compared. Problems are reported through RemoteSiteCheckTask.siteCheckFailure.
 * Connection and HTTP errors are turned into such reports, while UserError passes through
 * unchanged.
 */
package hydraulic.conveyor.tasks.win

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.WindowsMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.DownloadMetadataTask
import hydraulic.conveyor.tasks.RemoteSiteCheckTask
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.HTTP
import hydraulic.utils.grabbag.HTTPException
import java.net.ConnectException
import org.tinylog.Logger

/** Checks for site consistency problems for Windows MSIX. */
@WindowsMachineScope
class WindowsSiteCheckTask(
    private val config: AppConfig,
    private val msixPackageIdentity: MSIXPackageIdentity,
    private val windowsMSIXTask: WindowsMSIXTask,
    private val metadataTask: DownloadMetadataTask,
) : BuildTask, Summarizable {
    override fun build(shell: Shell) {
        val baseURL = config.site.baseURL
        try {
            // A site on this machine gets no checks at all, e.g. a base URL with host "localhost"
            // returns before any HTTP request is made.
            if (listOf("localhost", "127.0.0.1").contains(baseURL.host)) return

            // The package file name is resolved against the base URL, so a file existing there
            // means this exact version was uploaded before.
            val uri = baseURL.resolve(windowsMSIXTask.fileName)
            if (HTTP.exists(uri)) {
                RemoteSiteCheckTask.siteCheckFailure(null, config.site, "You are regenerating an already uploaded version. This can cause problems with updates and installs. Please see the 'download sites' section of the docs for more information. Tip: increment your version or revision number.")
            }

            // A null metadata result skips the consistency checks, and getOrThrow rethrows a
            // failed metadata task into the catch clauses below.
            metadataTask.result.getOrThrow()?.let { properties ->
                val reinstall = "app.windows.manifests.msix.reinstall-if-required"
                // An absent key counts as false, so reinstalling is opt-in; hasPath guards
                // getBoolean against a missing path.
                val canReinstall = config.outerConfig.hasPath(reinstall) && config.outerConfig.getBoolean(reinstall)

                // First check for any errors related to self-consistency.
                if (windowsMSIXTask.packageFamilyNameChanged(properties)) {
                    val prevPublisher = windowsMSIXTask.previousPublisher(properties)
                    // The publisher message takes precedence because the family name embeds the
                    // publisher ID; the family name message is used when the previous publisher is
                    // unknown or unchanged.
                    val message = if (prevPublisher != null && prevPublisher != msixPackageIdentity.publisher) {
                        "The site publisher is changing from '$prevPublisher' to '${msixPackageIdentity.publisher}'"
                    } else {
                        "The package family name is changing from '${windowsMSIXTask.previousPackageFamilyName(properties)}' to '${msixPackageIdentity.packageFamilyName}'"
                    }
                    if (canReinstall) {
                        PrintUtils.warnOnce("$message. The app will be reinstalled next time users launch it.")
                    } else {
                        RemoteSiteCheckTask.siteCheckFailure(null, config.site, "$message. Reinstallation on family name changes is disabled, so users won't be able to get updates.")
                    }
                }
            }
        } catch (e: ConnectException) {
            RemoteSiteCheckTask.siteCheckFailure(null, config.site, "Unable to check download site for consistency due to connection failure (not being served).")
        } catch (e: HTTPException) {
            Logger.error { e.message!! }
            // A 403 gets its own explanation, since it arrives where only 404 or 200 were
            // expected.
            if (e.statusCode == 403) {
                RemoteSiteCheckTask.siteCheckFailure(null, config.site, "Unable to check download site for consistency due to receiving 403 Permission Denied when we expected 404 Not Found or 200 OK. This can happen when using Amazon S3 buckets that don't have the s3:ListBucket permission. ")
            } else {
                RemoteSiteCheckTask.siteCheckFailure(null, config.site, "Unable to check download site for consistency due to getting HTTP ${e.statusCode}.")
            }
        } catch (e: UserError) {
            // Rethrown before the generic Exception clause so a UserError keeps its own message
            // instead of becoming a generic site check failure.
            throw e
        } catch (e: Exception) {
            Logger.error(e)
            RemoteSiteCheckTask.siteCheckFailure(e, config.site, "Unable to check download site for consistency.")
        }
    }

    override fun summarize() = "checked"
}
