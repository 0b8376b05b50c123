// Stands in for an RFC 3161 timestamp server (app.windows.timestamping-server, e.g. DigiCert's):
// answers timestamp requests on loopback with tokens signed by a self-signed TSA certificate.
// Run alone it serves on the port given as its argument and prints its URL.
package stubs.windows

import com.sun.net.httpserver.HttpServer
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import org.bouncycastle.tsp.TSPAlgorithms
import org.bouncycastle.tsp.TimeStampRequest
import org.bouncycastle.tsp.TimeStampResponseGenerator
import org.bouncycastle.tsp.TimeStampTokenGenerator

class TimestampServer(port: Int = 0) : AutoCloseable {
    val certificate: X509Certificate
    /** How many timestamps were given. */
    val served = AtomicInteger()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        val name = X500Name("CN=Stand-in Timestamp Authority")
        val now = System.currentTimeMillis()
        // Unlike a public timestamp authority, this stub's certificate is self-signed, so a
        // verifier accepts its tokens only if it trusts [certificate].
        val holder = JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(now - 86_400_000), Date(now + 3_650 * 86_400_000L), name, keys.public)
            .addExtension(Extension.extendedKeyUsage, true, ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
            .build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private))
        certificate = JcaX509CertificateConverter().getCertificate(holder)
        val tokens = TimeStampTokenGenerator(
            JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keys.private, certificate),
            JcaDigestCalculatorProviderBuilder().build().get(AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
            ASN1ObjectIdentifier("1.2.3.4.1"),
        ).apply { addCertificates(JcaCertStore(listOf(certificate))) }
        val responses = TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED)
        server.createContext("/") { exchange ->
            exchange.use {
                val request = TimeStampRequest(it.requestBody.readBytes())
                val response = synchronized(responses) { responses.generate(request, BigInteger.valueOf(served.incrementAndGet().toLong()), Date()) }.encoded
                it.responseHeaders.add("Content-Type", "application/timestamp-reply")
                it.sendResponseHeaders(200, response.size.toLong())
                it.responseBody.write(response)
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}

fun main(args: Array<String>) {
    println(TimestampServer(args.firstOrNull()?.toInt() ?: 0).url)
}
