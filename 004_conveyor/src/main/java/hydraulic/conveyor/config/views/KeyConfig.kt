package hydraulic.conveyor.config.views

import java.nio.file.Path

interface KeyConfig {
    /** If not derived, isSelfSigned will be false. */
    val signingKey: String

    /**
     * The certificate that authenticates the signing key. A value starting with "self-signed by " or
     * "self signed by " marks a self-signed certificate.
     */
    val certificate: String

    /**
     * Certificate setting interpreted as a file path.
     */
    val certificateAsPath: Path

    /** Signing key setting interpreted as a file path. */
    val signingKeyAsPath: Path

    /** True when the certificate is declared as self-signed, whatever the signing key. */
    val hasSelfSignedCertificate: Boolean get() = certificate.startsWith("self-signed by ") || certificate.startsWith("self signed by ")

    /** True when the signing key is derived and the certificate is declared as self-signed. */
    val isSelfSigned: Boolean get() = signingKey == "derived" && hasSelfSignedCertificate

    /**
     * May be null when no alias is configured.
     */
    val signingKeyAlias: String?
}
