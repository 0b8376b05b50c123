// Stands in for the Microsoft Store submission service: the Azure AD token endpoint
// (login.microsoftonline.com), the Partner Center submission API (manage.devcenter.microsoft.com)
// and the blob storage the package is uploaded to. Point the client at it with the system
// properties hydraulic.msstore.login-url and hydraulic.msstore.api-url set to [url]. An app starts
// with a pending submission "pending-1", which a release must delete. Run alone it serves on the
// port given as its argument and prints its URL.
package stubs.windows

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections

class MsStoreServer(port: Int = 0) : AutoCloseable {
    /** The requests taken, as "METHOD path". */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())
    /** The body of the last submission update and the last blob uploaded. */
    @Volatile var submissionUpdate: String? = null
    @Volatile var blob: ByteArray? = null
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
            path.endsWith("/oauth2/token") && method == "POST" ->
                if ("grant_type=client_credentials" in body.decodeToString()) reply(200, """{"token_type":"Bearer","access_token":"stand-in-token"}""") else reply(400)
            path.startsWith("/blob/") && method == "PUT" ->
                if (exchange.requestHeaders.getFirst("x-ms-blob-type") == "BlockBlob") { blob = body; reply(201) } else reply(400)
            app == null -> reply(404)
            exchange.requestHeaders.getFirst("Authorization") != "Bearer stand-in-token" -> reply(401, """{"code":"Unauthorized"}""")
            app.groups[2] == null && method == "GET" ->
                reply(200, """{"id":"${app.groupValues[1]}"${pending?.let { ""","pendingApplicationSubmission":{"id":"$it"}""" } ?: ""}}""")
            app.groups[3] == null && method == "POST" -> synchronized(this) {
                if (pending != null) return reply(409, """{"code":"InvalidOperation","message":"A pending submission exists"}""")
                pending = "submission-${++created}"
                reply(201, """{"id":"$pending","status":"PendingCommit","fileUploadUrl":"$url/blob/$pending",""" +
                        """"applicationPackages":[{"fileName":"old.msix","fileStatus":"Uploaded","id":"1"}]}""")
            }
            app.groupValues[4] != pending -> reply(404, """{"code":"NotFound"}""")
            app.groups[5] != null && method == "POST" -> reply(202, """{"status":"CommitStarted"}""")
            method == "DELETE" -> { pending = null; reply(204) }
            method == "PUT" -> { submissionUpdate = body.decodeToString(); reply(200, submissionUpdate!!) }
            method == "GET" -> reply(200, """{"id":"$pending","status":"PreProcessing"}""")
            else -> reply(405)
        }
    }

    override fun close() = server.stop(0)
}

fun main(args: Array<String>) {
    println(MsStoreServer(args.firstOrNull()?.toInt() ?: 0).url)
}
