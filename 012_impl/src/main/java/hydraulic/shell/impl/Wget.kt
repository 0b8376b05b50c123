/*
 * Downloads a URL to a file and reports progress while the body streams to disk. wgetImpl sends
 * the request through makeHTTPRequest, which builds an HttpClient once and caches it in
 * lastHttpClient, so later calls reuse the redirect policy, cookie handler and connect timeout of
 * the first call's options. wgetImpl checks any Content-Length against free disk space and then
 * picks the destination file. It copies the body to that file, and a status other than 200 still
 * throws once the body is saved.
 */
package hydraulic.shell.impl

import hydraulic.progress.ProgressReport
import hydraulic.progress.withProgress
import hydraulic.shell.Shell
import hydraulic.types.progress.Progress

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpConnectTimeoutException
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpResponse.BodyHandler
import java.net.http.HttpResponse.BodyHandlers
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import kotlin.io.path.isDirectory
import kotlin.io.path.outputStream

/**
 * Exact names that extractFileNameFromContentDisposition rejects; names containing a slash or
 * backslash, or that are blank, are rejected separately.
 */
private val illegalNameSuggestions = listOf("..", ".", "|", "~", "")

fun Shell.wgetImpl(
	url: URI,
	to: Path,
	options: Shell.WgetOptions
): Path {
	val bodyHandler = BodyHandlers.ofInputStream()
	val resp = makeHTTPRequest(url, options, bodyHandler)
	
	// The length is null when the header is absent or sent more than once, and a non-numeric value
	// throws NumberFormatException.
	val contentLength = resp.headers().map()["Content-Length"]?.singleOrNull()?.let { java.lang.Long.decode(it) }
	// The parent is used because `to` may name a file not yet created; a path with no parent is
	// queried as itself.
	val fileStore = Files.getFileStore(to.parent ?: to)
	val usableSpace = fileStore.usableSpace
	if(contentLength != null) {
		// The padding is added to the free space, so a 1000-byte body with 900 bytes free and 200
		// padding passes (1000 ≤ 1100).
		if(contentLength > usableSpace + options.diskSpacePaddingBytes) {
			resp.body().close()
			throw IOException("Insufficient disk space: server indicates the file is $contentLength bytes but the destination path ($to) has only $usableSpace bytes available.")
		}
	}
	
	val contentDispositionFileName = extractFileNameFromContentDisposition(resp)
	// Uses the final URI after redirects; "/a/b/" splits to ["", "a", "b", ""] giving "b", while
	// "" or "/" give null.
	val uriFileName = resp.uri().path.split('/').run {
		if(size > 1) lastOrNull { it.isNotBlank() }
		else null
	}
	
	// A path that is not an existing directory is used as-is; the server's suggested name applies
	// only on status 200.
	val destinationFile = when {
		!to.isDirectory() -> to
		resp.statusCode() == 200 && contentDispositionFileName != null -> {
			log("Server suggested file name of {}", contentDispositionFileName)
			to / contentDispositionFileName
		}
		else -> to / (uriFileName ?: "index.html")
	}
	
	val downloadingDesc = "Downloading ${destinationFile.fileName}"
	val input = resp.body().withProgress(
		progressTracker,
		contentLength?.let { ProgressReport(downloadingDesc, it, 0, Progress.Units.BYTES) }
			?: ProgressReport(downloadingDesc)
	)
	input.use {
		destinationFile.outputStream().use { fileOut ->
			it.transferTo(fileOut)
		}
	}
	// This includes other 2xx codes, and error codes that makeHTTPRequest let through because
	// saveErrors was set.
	if(resp.statusCode() != 200) {
		//The content was downloaded, but the server responded with an error. The caller has an opportunity to process the result.
		throw Shell.HttpException(resp.statusCode(), url)
	}
	return destinationFile
}

fun <T> Shell.makeHTTPRequest(
	url: URI,
	options: Shell.WgetOptions,
	bodyHandler: BodyHandler<T>
): HttpResponse<T> {
	val httpClient = lastHttpClient ?: HttpClient.newBuilder()
		.followRedirects(HttpClient.Redirect.ALWAYS)
		.cookieHandler(options.cookieHandler)
		.connectTimeout(Duration.ofSeconds(options.connectTimeoutSeconds))
		.build().also {
			lastHttpClient = it
		}
	log("wget {}    (as {})", url, options.userAgent)
	
	var requestBuilder = HttpRequest.newBuilder(url)
		.header("User-Agent", options.userAgent)
	// setHeader replaces earlier values, so a "User-Agent" entry in options.headers overrides
	// options.userAgent.
	options.headers.forEach { name, value -> requestBuilder = requestBuilder.setHeader(name, value) }
	val resp = try {
		httpClient.send(requestBuilder.build(), bodyHandler)
	} catch(e: HttpConnectTimeoutException) {
		throw HttpConnectTimeoutException("${e.message}: $url")
	}
	// With saveErrors set, error responses are returned so that wgetImpl can save their body.
	if(resp.statusCode() !in 200..299 && !options.saveErrors) {
		(resp.body() as? Closeable)?.close()
		throw Shell.HttpException(resp.statusCode(), url)
	}
	return resp
}

private fun extractFileNameFromContentDisposition(resp: HttpResponse<InputStream>): String? {
	val contentDisposition = resp.headers().map()["Content-Disposition"]
		?.singleOrNull()
		?: return null
	// The header is split on "; " exactly, so "attachment;filename=x" leaves parts[0] as the whole
	// string and yields null.
	val parts = contentDisposition.split("; ")
	if(parts[0] != "attachment") return null
	
	// Only strips a pair of outer quotes; a lone leading quote is kept.
	fun String.unquote(): String {
		if(startsWith('"') && endsWith('"'))
			return drop(1).dropLast(1)
		return this
	}
	
	// Null when there is no filename= part, or more than one.
	val suggestedFileName = parts.singleOrNull { it.startsWith("filename=") }?.removePrefix("filename=")?.unquote() ?: return null
	if(
		suggestedFileName.contains('/')
		|| suggestedFileName.contains('\\')
		|| suggestedFileName in illegalNameSuggestions
		|| suggestedFileName.isBlank()
	) return null
	return suggestedFileName
}
