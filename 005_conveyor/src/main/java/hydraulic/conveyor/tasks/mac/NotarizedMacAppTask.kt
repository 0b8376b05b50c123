/*
 * Produces a notarized copy of the signed Mac app bundle and staples Apple's ticket into it.
 * build() copies the single .app from MacAppTask's output into the shell directory and first tries
 * to staple an existing Gatekeeper ticket. Only when no ticket exists does it submit
 * UnnotarizedMacZipTask's zip through NotarizationClient. It then polls until Apple gives a
 * verdict and staples again. staple() takes the code directory hash from the bundle's signing
 * attributes, and getGatekeeperTicket() fetches the matching ticket over HTTP. Where the cause of
 * a server failure is recognised, it is reported as a UserError.
 */
package hydraulic.conveyor.tasks.mac

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MacMachineScope
import hydraulic.conveyor.config.views.MacConfig
import hydraulic.conveyor.mac.AppleServerException
import hydraulic.conveyor.mac.MacBundle
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.mac.NotarizationClient
import hydraulic.conveyor.mac.appleServiceURL
import hydraulic.conveyor.tasks.UnnotarizedMacZipTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.progress.ProgressReport
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError

import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path

import org.bouncycastle.util.encoders.Base64
import org.tinylog.kotlin.Logger
import kotlin.io.path.div
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.writeBytes

@MacMachineScope
class NotarizedMacAppTask(
    build: ConveyorBuild,
    private val unnotarizedMacZip: UnnotarizedMacZipTask,
    private val macApp: MacAppTask,
    macConfig: MacConfig,
    private val keys: MacKeys,
) : CachedTreeTask(build) {

    /**
     * Null when the config has no notarization section. build() dereferences it with !!, so it
     * only works when this value is present, which is the first condition taskUnavailability
     * checks.
     */
    private val credentials: MacConfig.Notarization?

    init {
        credentials = macConfig.notarization
    }

    // The first reason that applies, in order, explains why notarization can't run.
    override val taskUnavailability: BuildTask.Unavailable? =
        if (macConfig.notarization == null)
            BuildTask.DisabledByConfiguration("app.mac.notarization", "The app.mac.notarization section is required, try setting app.mac.sign = false")
        else if (!macConfig.sign)
            BuildTask.DisabledByConfiguration("app.mac.sign")
        else if (macConfig.isSelfSigned)
            BuildTask.Unavailable("You cannot notarize self-signed applications. Please provide an Apple Developer certificate to proceed, or set app.mac.sign = false")
        else if (!keys.canNotarizeQuick)
            BuildTask.Unavailable("No signing key has been supplied.")
        else
            null

    /**
     * The key text holds a fixed description plus the team ID and Apple ID. The app-specific
     * password is not part of it.
     */
    override fun getCacheKey() = """
        Submitting app for approval by Apple (notarization).
        Team ID: ${credentials?.teamID}
        Apple ID: ${credentials?.appleID}
    """.trimIndent()

    override fun build(shell: Shell) {
        val zip = unnotarizedMacZip.result

        // Copy the app into the shell's directory. If Apple already has a ticket for it, staple that and stop here.
        val appDir = with(shell) {
            // single() throws unless exactly one entry in the task's root ends in .app. The copy
            // keeps that bundle's file name.
            val path = macApp.result.root.listDirectoryEntries().single { it.name.endsWith(".app") }
            val dest = path.fileName
            cp(path, dest.toString())
            dir() / dest
        }
        // When a ticket was already available, the stapled copy is the result and nothing is
        // submitted to Apple.
        if (staple(appDir)) return

        // Submit the zip for notarization, then poll Apple every five seconds until it is approved or rejected.
        val notarization = credentials!!
        val client = NotarizationClient(notarization.appleID, notarization.teamID, notarization.appSpecificPassword, progressTracker)
        val submissionID = try {
            client.notarize(zip)
        } catch (e: AppleServerException) {
            Logger.debug { "Notarization submission failed: $e" }
            // A null message is treated as empty, so the check itself cannot throw.
            if ((e.message ?: "").contains("UNAUTHENTICATED"))
                throw UserError("Apple notarization servers reported that the specified app-specific password for ${notarization.appleID} " +
                        "isn't valid. Create one at https://appleid.apple.com")
            else if (e.statusCode >= 400)
                throw UserError("Apple notarization servers returned errors despite retries (HTTP ${e.statusCode}). This happens sometimes. Please try again in a few minutes.")
            else
                throw e
        }
        try {
            progressTracker?.accept(ProgressReport("Waiting for approval"))
            while (true) {
                // status() has three outcomes: true means approved, false means rejected, and null
                // means still pending, which leads to another five-second sleep.
                when (client.status(submissionID)) {
                    true -> break
                    false -> {
                        // If the issue log has no issues list, a placeholder text is used instead
                        // of a bulleted list.
                        val issueLog = client.fetchIssueLog(submissionID).issues?.let { issues -> issues.bulletedList() } ?: "<no issues found, consult log>"
                        throw UserError("Apple did not approve the notarization request for submission $submissionID.\n" + issueLog)
                    }
                    null -> Thread.sleep(5000)
                }
            }
        } finally {
            // Runs whether the loop ended by approval or by a thrown error, reporting the waiting
            // step with counts 0 and 1.
            progressTracker?.accept(ProgressReport("Waiting for approval", 0L, 1L))
        }
        staple(appDir)
    }

    private fun staple(appDir: Path): Boolean {
        // Looks up Apple's Gatekeeper ticket for the signed bundle and, if one exists, writes it into the copied app.
        val path = macApp.result.root.listDirectoryEntries().single { it.name.endsWith(".app") }
        val bundle = MacBundle.from(path)
        // The signing attributes are loaded from an attrs file two directory levels above the .app
        // bundle.
        val (_, attrs) = bundle.loadAttributes(path.parent.parent / "attrs")

        // Extract the code directory hash, preferring the amd64 one.
        if (attrs.isEmpty()) throw IllegalStateException("Bundle $path wasn't signed by Conveyor?")
        // For example, attributes holding only an aarch64 entry give that entry's hash. With no
        // amd64 entry, the first entry the map yields is used.
        val cdHash = attrs["amd64"] ?: attrs.entries.first().value
        // No ticket means false, which lets build() go on to submit the zip.
        val ticket = getGatekeeperTicket(cdHash) ?: return false
        val staplePath = appDir / "Contents" / "CodeResources"
        staplePath.writeBytes(ticket)
        return true
    }

    private fun getGatekeeperTicket(cdHash: String): ByteArray? {
        Logger.debug { "Downloading Gatekeeper ticket for $cdHash" }
        // A JSON lookup for one record, whose name is built from the code directory hash.
        val req = """
            {
              "records": [
                {
                  "recordName": "2/2/$cdHash"
                }
              ]
            }
        """.trimIndent()
        val client = HttpClient.newHttpClient()
        val request = HttpRequest.newBuilder(appleServiceURL("https://api.apple-cloudkit.com/database/1/com.apple.gk.ticket-delivery/production/public/records/lookup"))
        request.POST(HttpRequest.BodyPublishers.ofString(req))
        val resp = client.send(request.build(), HttpResponse.BodyHandlers.ofString())
        // Any status other than 200 is raised with that status and the response body.
        if (resp.statusCode() != 200) throw AppleServerException(resp.statusCode(), resp.body())
        Logger.debug { "Gatekeeper response: ${resp.body()}" }
        // A body containing NOT_FOUND means no ticket exists. Otherwise the text after the first
        // "value" key, up to the next quote, is Base64-decoded. Any failure in this step is
        // rethrown as an AppleServerException with status 200.
        return try {
            if (resp.body().contains("NOT_FOUND"))
                null
            else
                Base64.decode(resp.body().substringAfter("\"value\" : \"").substringBefore('"'))
        } catch (e: Exception) {
            throw AppleServerException(200, "Could not parse GateKeeper response: " + resp.body())
        }
    }
}
