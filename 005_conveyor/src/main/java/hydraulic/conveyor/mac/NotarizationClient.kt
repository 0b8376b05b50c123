package hydraulic.conveyor.mac

import hydraulic.cryptography.sha256
import hydraulic.kotlin.utils.text.toHexString
import hydraulic.progress.ProgressReport
import hydraulic.types.progress.Progress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.io.path.name

/** An error answer from one of Apple's servers, with its HTTP [statusCode] and body as the message. */
class AppleServerException(val statusCode: Int, message: String) : Exception(message)

/**
 * [url] on Apple's servers, or, when the system property `conveyor.apple-services-url` is set
 * (e.g. to `http://127.0.0.1:8123`), the same path and query on that server instead.
 */
fun appleServiceURL(url: String): URI {
    /**
     * Without the property the URL is used unchanged.
     */
    val base = System.getProperty("conveyor.apple-services-url") ?: return URI(url)
    val real = URI(url)
    return URI(base.removeSuffix("/") + real.rawPath + (real.rawQuery?.let { "?$it" } ?: ""))
}

/**
 * Apple's notary service (Notary API v2), reached with an Apple ID and app-specific password (HTTP
 * Basic authentication) for the team [teamID]. A submission is registered with the zip's SHA-256,
 * then the zip is uploaded to the storage bucket the service names, with the temporary AWS
 * credentials it hands out.
 */
class NotarizationClient(private val appleID: String, private val teamID: String, private val appSpecificPassword: String, private val progress: Progress.Consumer?) {
    /** Apple's notes on a finished submission: one line per issue found, or null when there were none. */
    class IssueLog(val issues: List<String>?)

    private val http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
    private val authorization = "Basic " + Base64.getEncoder().encodeToString("$appleID:$appSpecificPassword".toByteArray())

    /** Submits [zip] for notarization and returns the submission's ID. */
    fun notarize(zip: Path): String {
        /**
         * This hash registers the submission and is also the signed payload hash of the upload, so
         * the uploaded bytes must not change in between.
         */
        val sha256 = zip.digestToByteArray("SHA-256")
        val body = buildJsonObject {
            put("submissionName", zip.name)
            put("sha256", sha256.toHexString())
            put("teamId", teamID)
        }
        val data = call(HttpRequest.newBuilder(appleServiceURL("$API/submissions")).header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString())), true).obj("data")
        val attributes = data.obj("attributes")
        progress?.accept(ProgressReport("Uploading for notarization"))
        upload(zip, sha256, attributes.str("bucket"), attributes.str("object"), attributes.str("awsAccessKeyId"), attributes.str("awsSecretAccessKey"), attributes.str("awsSessionToken"))
        progress?.accept(ProgressReport("Uploading for notarization", 1, 1))
        return data.str("id")
    }

    /** True once submission [id] is accepted, false if it was rejected, null while it is being checked. */
    fun status(id: String): Boolean? =
        when (val status = call(HttpRequest.newBuilder(appleServiceURL("$API/submissions/$id")).GET(), true).obj("data").obj("attributes").str("status")) {
            "Accepted" -> true
            "Invalid", "Rejected" -> false
            "In Progress" -> null
            else -> throw AppleServerException(200, "Unknown notarization status $status")
        }

    /** The issues Apple found in submission [id], from the developer log the service links to. */
    fun fetchIssueLog(id: String): IssueLog {
        val logURL = call(HttpRequest.newBuilder(appleServiceURL("$API/submissions/$id/logs")).GET(), true).obj("data").obj("attributes").str("developerLogUrl")
        // The log link is fetched without the Apple ID credentials.
        val issues = call(HttpRequest.newBuilder(appleServiceURL(logURL)).GET(), false).jsonObject["issues"]
        // A missing or null issues field gives null. An empty array gives an empty list.
        return IssueLog(if (issues == null || issues is JsonNull) null else issues.jsonArray.map { issue ->
            val o = issue.jsonObject
            // Each line reads e.g. "Contents/MacOS/x (arm64): message". Without path and
            // architecture it is just the message, or the raw issue object.
            listOfNotNull(o["path"]?.jsonPrimitive?.content, o["architecture"]?.jsonPrimitive?.content?.let { "($it)" }).joinToString(" ").let { if (it.isEmpty()) "" else "$it: " } +
                (o["message"]?.jsonPrimitive?.content ?: o.toString())
        })
    }

    /** Puts [zip] into the storage bucket, signed with AWS Signature Version 4 for the service's temporary credentials. */
    private fun upload(zip: Path, sha256: ByteArray, bucket: String, objectKey: String, accessKey: String, secretKey: String, sessionToken: String) {
        val host = "s3.$REGION.amazonaws.com"
        // Each segment is percent-encoded with '/' kept. URLEncoder writes spaces as '+', which is
        // replaced by %20.
        val path = "/$bucket/" + objectKey.split('/').joinToString("/") { URLEncoder.encode(it, Charsets.UTF_8).replace("+", "%20") }
        val now = ZonedDateTime.now(ZoneOffset.UTC)
        val timestamp = now.format(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'"))
        // The scope date is the first 8 characters, yyyyMMdd, of the same instant as x-amz-date.
        val date = timestamp.take(8)
        // Header names are lowercase and sorted, as the canonical request requires. The same names
        // are listed as SignedHeaders.
        val headers = sortedMapOf("host" to host, "x-amz-content-sha256" to sha256.toHexString(), "x-amz-date" to timestamp, "x-amz-security-token" to sessionToken)
        // Lines are the method, path, an empty query, each header with its own newline, the signed
        // header names and the payload hash.
        val canonical = listOf("PUT", path, "", headers.entries.joinToString("") { "${it.key}:${it.value}\n" }, headers.keys.joinToString(";"), sha256.toHexString()).joinToString("\n")
        val scope = "$date/$REGION/s3/aws4_request"
        val toSign = "AWS4-HMAC-SHA256\n$timestamp\n$scope\n" + canonical.toByteArray().sha256().toHexString()
        // The key is chained HMACs of date, region, service and "aws4_request", seeded with "AWS4"
        // plus the secret.
        val key = listOf(date, REGION, "s3", "aws4_request").fold("AWS4$secretKey".toByteArray()) { k, part -> hmac(k, part) }
        val request = HttpRequest.newBuilder(appleServiceURL("https://$host$path")).PUT(HttpRequest.BodyPublishers.ofFile(zip))
            .header("Authorization", "AWS4-HMAC-SHA256 Credential=$accessKey/$scope, SignedHeaders=${headers.keys.joinToString(";")}, Signature=${hmac(key, toSign).toHexString()}")
        // host is left out because HttpClient sets it from the URI and does not allow setting it
        // by hand.
        headers.filterKeys { it != "host" }.forEach { (k, v) -> request.header(k, v) }
        // The storage service's answer is not JSON.
        call(request, false, json = false)
    }

    private fun hmac(key: ByteArray, data: String): ByteArray = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data.toByteArray()) }

    /** Sends [request], retrying server errors and broken connections a few times; an error answer is thrown as [AppleServerException]. */
    private fun call(request: HttpRequest.Builder, authenticated: Boolean, json: Boolean = true): JsonElement {
        // The header is added once to the builder. Each retry rebuilds the same builder.
        if (authenticated) request.header("Authorization", authorization)
        var attempt = 0
        while (true) {
            attempt++
            val response = try {
                http.send(request.build(), HttpResponse.BodyHandlers.ofString())
            } catch (e: IOException) {
                // Connection failures are retried without waiting. The last one gives status 0.
                if (attempt < ATTEMPTS) continue else throw AppleServerException(0, "Could not reach Apple's notary service: ${e.message}")
            }
            val status = response.statusCode()
            // Server errors wait 1 s, then 2 s, before the next attempt. Other errors are never
            // retried.
            if (status >= 500 && attempt < ATTEMPTS) { Thread.sleep(1000L * attempt); continue }
            if (status !in 200..299) throw AppleServerException(status, response.body())
            return if (json) Json.parseToJsonElement(response.body()) else JsonObject(emptyMap())
        }
    }

    /**
     * Status 200 because the HTTP call succeeded but the answer lacked the field.
     */
    private fun JsonElement.obj(key: String) = jsonObject[key]?.jsonObject ?: throw AppleServerException(200, "No $key in the notary service's answer: $this")
    private fun JsonElement.str(key: String) = jsonObject[key]?.jsonPrimitive?.content ?: throw AppleServerException(200, "No $key in the notary service's answer: $this")

    private companion object {
        const val API = "https://appstoreconnect.apple.com/notary/v2"
        const val REGION = "us-west-2"
        const val ATTEMPTS = 3
    }
}
