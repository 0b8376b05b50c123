package hydraulic.cryptography

import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.ASN1Encoding
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSet
import org.bouncycastle.asn1.cms.Attribute
import org.bouncycastle.asn1.cms.AttributeTable
import org.bouncycastle.asn1.cms.CMSAttributes
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cms.CMSAttributeTableGenerator
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator
import org.bouncycastle.cms.SignerInformation
import org.bouncycastle.cms.SignerInformationStore
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import java.security.PrivateKey
import java.security.cert.X509Certificate

/**
 * Makes CMS SignedData (SHA-256) with [privateKey], whose certificate must be among [certs] (for a
 * key that can't be read, as the leaf of the chain); all of [certs] are embedded. With a [timestamper], each signature gets an RFC 3161 signature time-stamp.
 */
class CMSMessageSigner(private val privateKey: PrivateKey, private val certs: List<X509Certificate>, private val timestamper: TimestampServer?) {
    /**
     * Kept across calls and added to every signature that sign makes.
     */
    private val signedAttributes = ASN1EncodableVector()
    private var algorithmProtection = true

    /** Adds a signed attribute [oid] whose single value is [value] as an OCTET STRING. */
    fun addSignedAttribute(oid: String, value: ByteArray) {
        signedAttributes.add(Attribute(ASN1ObjectIdentifier(oid), DERSet(DEROctetString(value))))
    }

    /** Whether the RFC 6211 CMSAlgorithmProtection attribute is signed too (on by default). */
    fun setAlgorithmProtection(enabled: Boolean) {
        algorithmProtection = enabled
    }

    /** The DER-encoded SignedData over [data], which is left out when [detached]. */
    fun sign(data: ByteArray, detached: Boolean): ByteArray {
        val signerCert = signerCertificate()
        // The default generator adds the standard attributes, algorithm protection among them,
        // which is taken out here when turned off.
        val attributes = CMSAttributeTableGenerator { parameters ->
            val table = DefaultSignedAttributeTableGenerator(AttributeTable(signedAttributes)).getAttributes(parameters)
            if (algorithmProtection) table else table.remove(CMSAttributes.cmsAlgorithmProtect)
        }
        val signerInfo = JcaSignerInfoGeneratorBuilder(JcaDigestCalculatorProviderBuilder().build())
            .setSignedAttributeGenerator(attributes)
            .build(JcaContentSignerBuilder(Keys.signatureAlgorithm(privateKey)).build(privateKey), signerCert)
        val generator = CMSSignedDataGenerator().apply {
            addSignerInfoGenerator(signerInfo)
            addCertificates(JcaCertStore(certs))
        }
        // The second argument is true when the data is to be embedded.
        var signed = generator.generate(CMSProcessableByteArray(data), !detached)
        if (timestamper != null)
            // Time-stamps cover the signature value, so they are added as unsigned attributes
            // after signing; replaceSigners swaps the signer infos without signing again.
            signed = CMSSignedData.replaceSigners(signed, SignerInformationStore(signed.signerInfos.signers.map { stamp(it, timestamper) }))
        return signed.getEncoded(ASN1Encoding.DER)
    }

    private fun signerCertificate(): X509Certificate {
        // With one certificate it is used as is, without checking that it matches the key.
        certs.singleOrNull()?.let { return it }
        // A null encoding means the key can't be exported, so its public half can't be worked out.
        val publicKey = privateKey.encoded?.let { Keys.publicKeyOf(privateKey).encoded }
            // A key that can't be read (on a hardware token): the certificate that issued none of the others.
            ?: return certs.single { cert -> certs.none { it !== cert && it.issuerX500Principal == cert.subjectX500Principal } }
        // Matched by encoded public key, so any certificate order works.
        return certs.firstOrNull { it.publicKey.encoded.contentEquals(publicKey) }
            ?: throw IllegalArgumentException("None of the certificates is for the signing key.")
    }

    private fun stamp(signer: SignerInformation, timestamper: TimestampServer): SignerInformation {
        // The time-stamp is over the signature bytes, not over the signed data.
        val token = timestamper.timestamp(signer.signature)
        val attribute = Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, DERSet(token.toCMSSignedData().toASN1Structure()))
        // This replaces the unsigned attributes, so the time-stamp is the only one left.
        return SignerInformation.replaceUnsignedAttributes(signer, AttributeTable(ASN1EncodableVector().apply { add(attribute) }))
    }
}
