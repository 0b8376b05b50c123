// Stands in for the Microsoft Store submission service: the Azure AD token endpoint
// (login.microsoftonline.com), the Partner Center submission API (manage.devcenter.microsoft.com)
// and the blob storage the package is uploaded to. Point the client at it with the system
// properties hydraulic.msstore.login-url and hydraulic.msstore.api-url set to [url]. Only the
// client secret it was started with gets a token. An app starts with a pending submission
// "pending-1", which a release must delete. A commit fails, with errors, when a package the
// submission's update marked PendingUpload is missing from the zip uploaded for it. Run alone it
// serves on the port given as its second argument, for the client secret given as its first, and
// prints its URL.
package stubs.windows

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import java.util.UUID
import java.util.zip.ZipInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class MsStoreServer(private val clientSecret: String, port: Int = 0) : AutoCloseable {
    /** The requests taken, as "METHOD path". */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())
    /** The body of the last submission update, and the blob uploaded for each submission. */
    @Volatile var submissionUpdate: String? = null
    val blobs: MutableMap<String, ByteArray> = Collections.synchronizedMap(HashMap())
    private val updates = HashMap<String, String>()
    private val statuses = HashMap<String, String>()
    private val token = UUID.randomUUID().toString()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"
    private var pending: String? = "pending-1"
    private var created = 0

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        requests += "$method $path"
        val body = exchange.requestBody.readBytes()
        val app = Regex("/v1.0/my/applications/([^/]+)(/submissions(/([^/]+)(/commit)?)?)?").matchEntire(path)
        fun reply(code: Int, json: String = "") {
            val bytes = json.toByteArray()
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
        }
        when {
            path.endsWith("/oauth2/token") && method == "POST" -> {
                val form = body.decodeToString().split('&').associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
                // Unlike the Azure AD token endpoint, this stub gives no expires_in, its token
                // never expires, and it ignores the resource or scope field.
                if (form["grant_type"] == "client_credentials" && form["client_secret"] == clientSecret) reply(200, """{"token_type":"Bearer","access_token":"$token"}""")
                else reply(401, """{"error":"invalid_client"}""")
            }
            path.startsWith("/blob/") && method == "PUT" ->
                if (path.removePrefix("/blob/") != pending) reply(404)
                else if (exchange.requestHeaders.getFirst("x-ms-blob-type") == "BlockBlob") { blobs[pending!!] = body; reply(201) } else reply(400)
            app == null -> reply(404)
            exchange.requestHeaders.getFirst("Authorization") != "Bearer $token" -> reply(401, """{"code":"Unauthorized"}""")
            app.groups[2] == null && method == "GET" ->
                reply(200, """{"id":"${app.groupValues[1]}"${pending?.let { ""","pendingApplicationSubmission":{"id":"$it"}""" } ?: ""}}""")
            app.groups[3] == null && method == "POST" -> synchronized(this) {
                if (pending != null) return reply(409, """{"code":"InvalidOperation","message":"A pending submission exists"}""")
                pending = "submission-${++created}"
                reply(201, """{"id":"$pending","status":"PendingCommit","fileUploadUrl":"$url/blob/$pending",""" +
                        """"applicationPackages":[{"fileName":"old.msix","fileStatus":"Uploaded","id":"1"}]}""")
            }
            app.groupValues[4] != pending -> reply(404, """{"code":"NotFound"}""")
            // Unlike the Partner Center API, which moves a commit through its states over time,
            // this stub settles the status at once, so the first poll sees the final state.
            app.groups[5] != null && method == "POST" -> { statuses[pending!!] = commit(pending!!); reply(202, """{"status":"CommitStarted"}""") }
            method == "DELETE" -> { pending = null; reply(204) }
            method == "PUT" -> { submissionUpdate = body.decodeToString(); updates[pending!!] = submissionUpdate!!; reply(200, submissionUpdate!!) }
            method == "GET" -> reply(200, statuses[pending] ?: """{"id":"$pending","status":"PendingCommit"}""")
            else -> reply(405)
        }
    }

    /** The status of submission [id] once committed: failed, with an error per package marked PendingUpload that its blob lacks. */
    private fun commit(id: String): String {
        val packages = updates[id]?.let { Json.parseToJsonElement(it).jsonObject["applicationPackages"]?.jsonArray }.orEmpty().map { it.jsonObject }
        val uploaded = blobs[id]?.let { blob -> ZipInputStream(blob.inputStream()).use { zip -> generateSequence { zip.nextEntry }.map { it.name }.toSet() } }.orEmpty()
        val missing = packages.filter { it["fileStatus"]?.jsonPrimitive?.content == "PendingUpload" }.map { it["fileName"]!!.jsonPrimitive.content } - uploaded
        if (missing.isEmpty()) return """{"id":"$id","status":"PreProcessing"}"""
        val errors = missing.joinToString(",") { """{"code":"InvalidParameterValue","details":"The uploaded zip has no file $it."}""" }
        return """{"id":"$id","status":"CommitFailed","statusDetails":{"errors":[$errors],"warnings":[]}}"""
    }

    override fun close() = server.stop(0)
}

fun main(args: Array<String>) {
    println(MsStoreServer(args[0], args.getOrNull(1)?.toInt() ?: 0).url)
}
