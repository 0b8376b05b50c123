/*
 * Talks to the Microsoft Store submission API for one store app, using the tenant, client and
 * store ids from the credentials. Every API call goes through query, which fetches an OAuth bearer
 * token on first use, reports progress around the request, throws HTTPException for any status of
 * 300 or more, and parses the reply as JSON. A caller creates a submission, edits the returned
 * JSON, passes it to updateSubmission and then commits it by id. updateSubmission sends the JSON
 * first and then zips and uploads the package file to the upload URL the submission names.
 */
package hydraulic.conveyor.msstore

import hydraulic.progress.ProgressReport
import hydraulic.shell.Shell
import hydraulic.types.progress.Progress
import hydraulic.utils.grabbag.HTTP
import hydraulic.utils.grabbag.HTTPException
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse.BodyHandlers
import java.nio.file.Path
import java.time.Duration
import kotlin.io.path.name
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class MsStoreAPI(
    private val credentials: MsStoreCredentials,
    private val progressTracker: Progress.Consumer,
) {
    /** Where the login and the submission API are: Microsoft's, unless these system properties name other servers. */
    private val loginURL = System.getProperty("hydraulic.msstore.login-url", "https://login.microsoftonline.com")
    private val apiURL = System.getProperty("hydraulic.msstore.api-url", "https://manage.devcenter.microsoft.com")

    /**
     * Uses the client-credentials grant and is fetched only once per instance. Kotlin's lazy does
     * not cache a thrown exception, so a failed login is retried on the next call. A missing
     * access_token field throws instead of returning null.
     */
    private val token by lazy {
        val tokenURI = URI("$loginURL/${credentials.tenantId}/oauth2/token")
        val req = HTTP.httpRequest(tokenURI)
        req.header("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
        val body = mapOf(
            "grant_type" to "client_credentials",
            "client_id" to credentials.clientId,
            "client_secret" to credentials.clientSecret,
            "resource" to "https://manage.devcenter.microsoft.com",
        )
        req.POST(HttpRequest.BodyPublishers.ofString(HTTP.urlEncodeMap(body)))
        val resp = HTTP.getHttpClient().send(req.build(), BodyHandlers.ofString())
        if (resp.statusCode() != 200) throw HTTPException(resp.statusCode(), tokenURI, resp.body())
        Json.parseToJsonElement(resp.body()).jsonObject["access_token"]!!.jsonPrimitive.content
    }
    /**
     * Actions are appended as path suffixes: "/submissions/abc" gives
     * ".../my/applications/{storeId}/submissions/abc", and "" gives the app itself.
     */
    private val msStoreAppURL = "$apiURL/v1.0/my/applications/${credentials.storeId}";

    private fun query(action: String, description: String = "Querying MS Store", block: (HttpRequest.Builder) -> Unit = {}): JsonObject {
        val uri = URI("$msStoreAppURL$action")
        val req = HTTP.httpRequest(uri)
        req.timeout(Duration.ofMinutes(5))
        req.header("Authorization", "Bearer $token")
        block(req)
        // The finally block sends the closing progress report even when send throws, so the step
        // is always ended.
        val resp = try {
            progressTracker.accept(ProgressReport(description))
            HTTP.getHttpClient().send(req.build(), BodyHandlers.ofString())
        } finally {
            progressTracker.accept(ProgressReport(description, 0, 1))
        }
        if (resp.statusCode() >= 300) throw HTTPException(resp.statusCode(), uri, "$description: ${resp.body()}")
        // An empty response body is treated as an empty JSON object.
        return if (resp.body().isEmpty()) buildJsonObject { } else Json.parseToJsonElement(resp.body()).jsonObject
    }

    /**
     * Not cached: each read sends a new request.
     */
    val appInfo get() = query("", "Getting app info")

    fun deleteSubmission(submission: String) {
        query("/submissions/${submission}", "Deleting incomplete submission") { it.DELETE() }
    }

    fun getSubmission(submission: String) = query("/submissions/${submission}", "Reading submission")

    fun createSubmission() = query("/submissions", "Creating new submission") { it.POST(HttpRequest.BodyPublishers.noBody()) }

    /**
     * The submission must hold "id" and "fileUploadUrl", or !! throws. The JSON is saved before
     * the upload starts.
     */
    fun updateSubmission(submission: JsonObject, blob: Path, shell: Shell) {
        val id = submission["id"]!!.jsonPrimitive.content
        query("/submissions/$id", "Updating submission") {
            it.header("Content-Type", "application/json")
            it.PUT(HttpRequest.BodyPublishers.ofString(submission.toString()))
        }

        val fileUploadUrl = submission["fileUploadUrl"]!!.jsonPrimitive.content
        uploadBlob(shell, URI(fileUploadUrl), blob)
    }

    fun commitSubmission(submissionId: String): JsonObject {
        return query("/submissions/$submissionId/commit", "Committing submission") { it.POST(HttpRequest.BodyPublishers.noBody()) }
    }

    private fun uploadBlob(shell: Shell, uploadURL: URI, file: Path, description: String = "Uploading ${file.name} to the Microsoft Store") {
        // Works in a new temporary directory. The file is copied into an uploads folder, and that
        // folder is zipped into a sibling archive.
        shell.cd(shell.mktmp()) {
            val zip = with(shell) { dir().div("${file.name}.zip") }
            val uploads = shell.mkdir("uploads")
            shell.cp(file, uploads)
            shell.zip(uploads, zip)
            // No bearer token is added here. The request goes only to the URL taken from the
            // submission.
            val req = HTTP.httpRequest(uploadURL)
            // Azure Blob Storage requires this header on a Put Blob request.
            req.header("x-ms-blob-type", "BlockBlob")
            req.PUT(HttpRequest.BodyPublishers.ofFile(zip))
            val resp = try {
                // The shell's tracker is optional, so reports are skipped when it is null.
                shell.progressTracker?.accept(ProgressReport(description))
                HTTP.getHttpClient().send(req.build(), BodyHandlers.ofString())
            } finally {
                shell.progressTracker?.accept(ProgressReport(description, 0, 1))
            }
            if (resp.statusCode() >= 300) throw HTTPException(resp.statusCode(), uploadURL, "$description: ${resp.body()}")
        }
    }
}
