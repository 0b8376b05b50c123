package hydraulic.cryptography

import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.X500NameBuilder
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.math.BigInteger
import java.security.KeyPair
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.Date
import java.util.EnumSet

/**
 * Builds a certificate for [keyPair] signed by the key itself. Nothing in it depends on the current
 * time, so the same settings and an RSA or Ed25519 key always give the same certificate.
 */
class SelfSignedCertificate(private val keyPair: KeyPair) {
    /** The X.509 key usage bits. */
    enum class KeyUsageFlag(internal val bit: Int) {
        /**
         * Each value is a KeyUsage bit constant; get() ORs the chosen ones together.
         */
        DIGITAL_SIGNATURE(KeyUsage.digitalSignature),
        NON_REPUDIATION(KeyUsage.nonRepudiation),
        KEY_ENCIPHERMENT(KeyUsage.keyEncipherment),
        DATA_ENCIPHERMENT(KeyUsage.dataEncipherment),
        KEY_AGREEMENT(KeyUsage.keyAgreement),
        KEY_CERT_SIGN(KeyUsage.keyCertSign),
        CRL_SIGN(KeyUsage.cRLSign),
        ENCIPHER_ONLY(KeyUsage.encipherOnly),
        DECIPHER_ONLY(KeyUsage.decipherOnly)
    }

    /** Extended key usages, by their dotted OID. */
    enum class ExtendedKeyUsageFlag(val oid: String) {
        CODE_SIGNING(KeyPurposeId.id_kp_codeSigning.id)
    }

    /** Start of the validity window; a fixed date (the Unix epoch) unless set. */
    var validFrom: Instant = Instant.EPOCH

    /** End of the validity window. */
    lateinit var expiryTime: Instant

    /** The subject and issuer: an X.500 name ("CN=..., O=...") or a plain name that becomes the common name. */
    lateinit var name: String

    /**
     * Written as a critical extension; the default allows digital signatures only.
     */
    var keyUsages: EnumSet<KeyUsageFlag> = EnumSet.of(KeyUsageFlag.DIGITAL_SIGNATURE)

    /** Whether the certificate may sign other certificates (the basic constraints CA flag). */
    var signAsCertificateAuthority: Boolean = false

    /**
     * Fixed at 1 unless set, which keeps repeated builds alike.
     */
    var serialNumber: BigInteger = BigInteger.ONE

    /** Dotted OIDs of the extended key usages; no extension is written when empty. */
    val extendedKeyUsageFlags: MutableCollection<String> = mutableListOf(ExtendedKeyUsageFlag.CODE_SIGNING.oid)

    /**
     * Throws if name or expiryTime was never set. Subject and issuer are the same name.
     */
    fun get(): X509Certificate {
        // A name without '=' is wholly the common name, commas and all, e.g. "Jane Doe, Inc.".
        val subject = if ('=' in name) X500Name(name) else X500NameBuilder().addRDN(BCStyle.CN, name).build()
        val builder = JcaX509v3CertificateBuilder(subject, serialNumber, Date.from(validFrom), Date.from(expiryTime), subject, keyPair.public)
            .addExtension(Extension.basicConstraints, true, BasicConstraints(signAsCertificateAuthority))
            .addExtension(Extension.keyUsage, true, KeyUsage(keyUsages.fold(0) { bits, flag -> bits or flag.bit }))
        if (extendedKeyUsageFlags.isNotEmpty())
            builder.addExtension(Extension.extendedKeyUsage, false, ExtendedKeyUsage(extendedKeyUsageFlags.map { KeyPurposeId.getInstance(ASN1ObjectIdentifier(it)) }.toTypedArray()))
        // ECDSA picks a random nonce here, so EC keys give a different signature on each call.
        val signer = JcaContentSignerBuilder(Keys.signatureAlgorithm(keyPair.private)).build(keyPair.private)
        return JcaX509CertificateConverter().getCertificate(builder.build(signer))
    }
}
