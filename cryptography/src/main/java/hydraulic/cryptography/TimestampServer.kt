package hydraulic.cryptography

import hydraulic.utils.grabbag.HTTP
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.tsp.TSPAlgorithms
import org.bouncycastle.tsp.TimeStampRequestGenerator
import org.bouncycastle.tsp.TimeStampResponse
import org.bouncycastle.tsp.TimeStampToken
import java.io.IOException
import java.math.BigInteger
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.SecureRandom
import java.time.Duration

/**
 * An RFC 3161 time-stamping authority reached by HTTP POST at [url]. [policy] is the dotted OID of
 * the TSA policy to ask for, or null for the server's default.
 */
class TimestampServer(val url: URI, val policy: String?) {
    /** A time-stamp token over the SHA-256 hash of [data], checked to answer this request. */
    fun timestamp(data: ByteArray): TimeStampToken {
        val request = TimeStampRequestGenerator().apply {
            // Asks the server to include its certificate in the token.
            setCertReq(true)
            if (policy != null) setReqPolicy(ASN1ObjectIdentifier(policy))
        }.generate(TSPAlgorithms.SHA256, data.sha256(), BigInteger(64, SecureRandom()))
        val httpRequest = HttpRequest.newBuilder(url)
            .header("Content-Type", "application/timestamp-query")
            .timeout(Duration.ofMinutes(1))
            .POST(HttpRequest.BodyPublishers.ofByteArray(request.encoded))
            .build()
        val httpResponse = HTTP.getHttpClient().send(httpRequest, HttpResponse.BodyHandlers.ofByteArray())
        if (httpResponse.statusCode() != 200)
            throw IOException("The timestamp server at $url answered with HTTP status ${httpResponse.statusCode()}")
        val response = TimeStampResponse(httpResponse.body())
        // Throws if the response doesn't match the request's hash, nonce or policy.
        response.validate(request)
        // The token is null when the server rejected the request in a well-formed response.
        return response.timeStampToken
            ?: throw IOException("The timestamp server at $url refused the request: ${response.statusString ?: "status " + response.status}")
    }
}
