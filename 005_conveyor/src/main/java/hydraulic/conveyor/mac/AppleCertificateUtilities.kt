package hydraulic.conveyor.mac

import hydraulic.utils.error.UserError
import java.io.InputStream
import java.nio.file.Path
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import kotlin.io.path.inputStream

/**
 * Apple's certificate authorities, which a code signature embeds above the developer's certificate.
 * They are read from the PEM file the system property `conveyor.apple-ca-certificates` names, else
 * from the resource `apple-ca-certificates.pem` beside this class.
 */
object AppleCertificateUtilities {
    private val authorities: List<X509Certificate> by lazy {
        // The file named by the system property, when set, wins over the bundled resource.
        val stream: InputStream = System.getProperty("conveyor.apple-ca-certificates")?.let { Path.of(it).inputStream() }
            ?: javaClass.getResourceAsStream("apple-ca-certificates.pem")
            ?: throw UserError("Apple's certificate authority certificates are not available, so a certificate issued by Apple can't be used for signing.")
        // Loaded once, on first use, so a missing source only fails when an Apple certificate is
        // signed with.
        stream.use { s -> CertificateFactory.getInstance("X.509").generateCertificates(s).map { it as X509Certificate } }
    }

    /** The Apple intermediate that issued [dev] and the root that issued it, each checked by its signature. */
    fun getPath(dev: X509Certificate): Pair<X509Certificate, X509Certificate> {
        val intermediate = issuerOf(dev) ?: throw UserError("The certificate ${dev.subjectX500Principal} was not issued by one of Apple's developer certificate authorities.")
        // The root must also be one of the authorities, so the path is developer certificate,
        // intermediate, root.
        val root = issuerOf(intermediate) ?: throw UserError("No Apple root certificate issued ${intermediate.subjectX500Principal}.")
        return intermediate to root
    }

    private fun issuerOf(cert: X509Certificate) = authorities.firstOrNull {
        // Both the name and the signature must match, so a certificate with the same name but
        // another key is passed over.
        it.subjectX500Principal == cert.issuerX500Principal && runCatching { cert.verify(it.publicKey) }.isSuccess
    }
}
