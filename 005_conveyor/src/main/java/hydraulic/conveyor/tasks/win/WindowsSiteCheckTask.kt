package hydraulic.conveyor.tasks.win

import hydraulic.conveyor.app.WindowsMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.RemoteSiteCheckTask
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.HTTP
import hydraulic.utils.grabbag.HTTPException

import java.net.ConnectException

import org.jsoup.Jsoup
import org.jsoup.parser.Parser
import org.tinylog.Logger

@WindowsMachineScope
class WindowsSiteCheckTask(
    private val config: AppConfig,
    private val msixPackageIdentity: MSIXPackageIdentity,
    private val windowsMSIXTask: WindowsMSIXTask,
) : BuildTask, Summarizable {
    override fun build(shell: Shell) {
        val baseURL = config.site.baseURL

        try {
            // Sites served from the local machine are not checked.
            val dontBother = arrayOf("localhost", "127.0.0.1")
            if (baseURL.host in dontBother)
                return

            val msixURL = baseURL.resolve(windowsMSIXTask.fileName)
            // An MSIX with this file name already on the site means this version was uploaded
            // before.
            if (HTTP.exists(msixURL))
                RemoteSiteCheckTask.siteCheckFailure(null, config.site, "You are regenerating an already uploaded " +
                    "version. This can cause problems with updates and installs. Please see the 'download " +
                    "sites' section of the docs for more information. Tip: increment your version or " +
                    "revision number.")

            val appInstallerURL = appInstallerFileURL(config)
            if (HTTP.exists(appInstallerURL)) {
                // The .appinstaller file is XML, so the XML parser is used to keep element names
                // such as MainPackage as written.
                val doc = Jsoup.parse(HTTP.requestAsString(appInstallerURL), Parser.xmlParser())
                val installedPublisher = doc.select("MainPackage").attr("Publisher")
                // A publisher that differs from the one already on the site means installed copies
                // won't accept the new package as an update.
                if (installedPublisher != msixPackageIdentity.publisher)
                    RemoteSiteCheckTask.siteCheckFailure(null, config.site, "The site publisher is changing from " +
                            "'$installedPublisher' to '${msixPackageIdentity.publisher}'. Users won't be able to get updates.")
            }
        } catch (e: ConnectException) {
            // A refused connection means nothing is being served yet at the base URL, so
            // consistency cannot be checked.
            RemoteSiteCheckTask.siteCheckFailure(null, config.site, "Unable to check download site for consistency due " +
                "to connection failure (not being served).")
        } catch (e: HTTPException) {
            // HTTPException is expected to always carry a message; a null message throws here.
            Logger.error { e.message!! }
            // A 403 is treated separately because some hosts return it for missing files instead
            // of 404.
            if (e.statusCode == 403)
                RemoteSiteCheckTask.siteCheckFailure(null, config.site, "Unable to check download site for consistency due " +
                        "to receiving 403 Permission Denied when we expected 404 Not Found or 200 OK. This can " +
                        "happen when using Amazon S3 buckets that don't have the s3:ListBucket permission. ")
            else
                RemoteSiteCheckTask.siteCheckFailure(null, config.site, "Unable to check download site for consistency due " +
                        "to getting HTTP ${e.statusCode}.")
        } catch (t: UserError) {
            // UserError is rethrown before the generic Exception handler so user-facing errors
            // keep their own message instead of being wrapped as a site check failure.
            throw t
        } catch (t: Exception) {
            Logger.error(t)
            RemoteSiteCheckTask.siteCheckFailure(t, config.site, "Unable to check download site for consistency.")
        }
    }

    override fun summarize() = "checked"
}
