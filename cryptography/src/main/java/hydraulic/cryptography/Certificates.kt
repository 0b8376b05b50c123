package hydraulic.cryptography

import org.bouncycastle.asn1.ASN1String
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.x500.style.IETFUtils
import java.security.cert.X509Certificate

/** The first value of attribute [name] ("CN", "O", "OU", ...) in the certificate's subject; throws if there is none. */
fun X509Certificate.getSubjectNameComponent(name: String): String {
    // The subject is read from its encoding, so names match the BouncyCastle style, and only the
    // first RDN with the attribute counts.
    val rdn = X500Name.getInstance(subjectX500Principal.encoded).getRDNs(BCStyle.INSTANCE.attrNameToOID(name)).firstOrNull()
        ?: throw NoSuchElementException("The certificate subject $subjectX500Principal has no $name.")
    val value = rdn.first.value
    // String types give their text; any other value is rendered with IETFUtils.
    return (value as? ASN1String)?.string ?: IETFUtils.valueToString(value)
}
