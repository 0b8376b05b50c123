/*
 * Releases to the Microsoft Store through MsStoreAPI, using the four Store settings as
 * credentials. The task is unavailable until all four are set. Its build first checks that the
 * MSIX identity matches the one in the Store settings. It then clears any pending submission,
 * creates a new one with a rewritten package list, uploads the MSIX with it and commits it.
 * Finally it polls until the commit leaves the CommitStarted state.
 */
package hydraulic.conveyor.tasks.win

import hydraulic.conveyor.app.WindowsMachineScope
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.msstore.MsStoreAPI
import hydraulic.conveyor.msstore.MsStoreCredentials
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.factory.tasks.BuildTask
import hydraulic.progress.IgnoreProgress
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Releases the MSIX package to the Microsoft Store: any pending submission is deleted, a new one
 * replaces the earlier packages with this one, and it is committed and watched until the Store
 * starts processing it.
 */
@WindowsMachineScope
class MsStoreReleaseTask(
    private val windowsConfig: WindowsConfig,
    private val msix: WindowsMSIXTask,
    private val identity: MSIXPackageIdentity,
) : BuildTask {
    /**
     * A missing store section, or any one of the four settings being null, disables the task with
     * a hint naming them all. Otherwise the inherited availability applies.
     */
    override val taskUnavailability: BuildTask.Unavailable?
        get() = windowsConfig.store.let { store ->
            if (store == null || listOf(store.storeId, store.tenantId, store.clientId, store.clientSecret).any { it == null })
                BuildTask.DisabledByConfiguration("app.windows.store", "Set app.windows.store.{store-id, tenant-id, client-id, client-secret} to release to the Microsoft Store.")
            else super.taskUnavailability
        }

    override fun build(shell: Shell) {
        val store = checkNotNull(windowsConfig.store)
        UserError.verify(store.identityName == identity.identityName && store.publisher == identity.publisher,
            "The package identity (${identity.identityName}, ${identity.publisher}) must be the one the Store reserved for the app: " +
                    "app.windows.store.identity-name = ${store.identityName} and app.windows.store.publisher = \"${store.publisher}\".")
        // The credentials are the four settings that taskUnavailability requires. Progress goes to
        // IgnoreProgress when the shell has no tracker.
        val api = MsStoreAPI(MsStoreCredentials(store.tenantId!!, store.clientId!!, store.clientSecret!!, store.storeId!!), shell.progressTracker ?: IgnoreProgress)
        // If appInfo reports no pending submission, the chain yields null and nothing is deleted.
        api.appInfo["pendingApplicationSubmission"]?.jsonObject?.get("id")?.jsonPrimitive?.content?.let(api::deleteSubmission)
        val submission = api.createSubmission()
        val id = submission["id"]!!.jsonPrimitive.content
        val msixFile = msix.pathToGet
        // Every package already in the submission is kept but marked PendingDelete, and the new
        // MSIX is appended by file name as PendingUpload. For example, two old packages give a
        // list of three.
        val packages = submission["applicationPackages"]?.jsonArray.orEmpty().map { JsonObject(it.jsonObject + ("fileStatus" to JsonPrimitive("PendingDelete"))) } +
                JsonObject(mapOf("fileName" to JsonPrimitive(msixFile.fileName.toString()), "fileStatus" to JsonPrimitive("PendingUpload")))
        api.updateSubmission(JsonObject(submission + ("applicationPackages" to JsonArray(packages))), msixFile, shell)
        api.commitSubmission(id)
        var status: JsonObject
        // Any status other than CommitStarted ends the loop, so both success and CommitFailed
        // exit. The loop has no timeout.
        while (true) {
            status = api.getSubmission(id)
            if (status["status"]?.jsonPrimitive?.content != "CommitStarted") break
            Thread.sleep(POLL_MILLIS)
        }
        // Only CommitFailed counts as a rejection, and its statusDetails JSON is shown as it is.
        UserError.verify(status["status"]?.jsonPrimitive?.content != "CommitFailed", "The Microsoft Store rejected the submission: ${status["statusDetails"]}")
        println("Submitted ${msixFile.fileName} to the Microsoft Store as submission $id.")
    }

    private companion object {
        /**
         * Wait between status polls: 5 seconds.
         */
        const val POLL_MILLIS = 5_000L
    }
}
