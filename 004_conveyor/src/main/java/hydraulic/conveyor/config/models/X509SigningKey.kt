package hydraulic.conveyor.config.models

import hydraulic.factory.builds.Summarizable
import java.security.KeyPair
import java.security.Provider
import java.security.cert.X509Certificate

/**
 * Signing key backed by an X.509 certificate chain; an optional provider may perform signatures.
 */
class X509SigningKey(
    keyPair: KeyPair,
    val certificates: List<X509Certificate>,
    val certificatesFingerprint: String,
    val signatureProvider: Provider? = null
) : CodeSigningKey(keyPair), Summarizable {

    /**
     * Summary shows only the certificates fingerprint, never key material.
     */
    override fun summarize() =
        "Fingerprint of certificates file: $certificatesFingerprint"

}
