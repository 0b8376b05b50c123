package hydraulic.conveyor.win

import hydraulic.conveyor.app.WindowsOsScope
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.cryptography.sha256
import jakarta.inject.Inject
import java.math.BigInteger
import java.util.Locale
import javax.security.auth.x500.X500Principal
import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle

/**
 * Contains the information necessary to generate the AppX manifest.
 */
@WindowsOsScope
class MSIXPackageIdentity(
    val x500Principal: () -> X500Principal,
    val identityName: String,
    val applicationId: String,
    val versionQuad: String,
    val architecture: String,
    private val dummy: Int
) {
    @Inject
    constructor(keys: WindowsKeys, windowsConfig: WindowsConfig) : this(
        { keys.x500Principal },
        windowsConfig.manifests.msix.identityName,
        windowsConfig.manifests.msix.applicationId,
        windowsConfig.manifests.msix.versionQuad,
        kotlin.run {
            // With no CPU configured the package is architecture neutral.
            val microsoftName = windowsConfig.manifests.msix.cpu?.microsoftName
            microsoftName ?: "neutral"
        },
        -1
    )

    /**
     * Lazy, so the keys are only read when a publisher value is actually needed.
     */
    val publisher by lazy {
        formatX500NameForWindows(x500Principal())
    }


    val publisherId by lazy {
        computeMSIXPublisherId(publisher)
    }

    /**
     * This value, NOT the Identity field, serves as the package ID for Windows. A family consists of all packages
     * that can be updated to and from each other and share the same install location.
     *
     * Most Microsoft AppX code refers to this value as the MSIX package ID.
     */
    val packageFamilyName by lazy { "${identityName}_$publisherId" }

    /**
     * The full name of one specific package: identity name, version, architecture and publisher ID.
     */
    val packageFullName by lazy { "${identityName}_${versionQuad}_${architecture}__$publisherId" }

    /**
     * Used for Windows badging and jump lists: the package family name plus the application ID.
     */
    val appUserModelID by lazy { "${packageFamilyName}!$applicationId" }

    /**
     * Used to launch the app.
     */
    val startURL by lazy { "shell:appsFolder\\$appUserModelID" }

    companion object {
        private const val x500EscapeChars = ",+=\"/<>#;"

        fun formatX500NameForWindows(publisherX500Name: X500Principal): String {
            // Renders the RDNs as "KEY=value" joined by ", ", quoting values that contain special characters.
            val style = object : BCStyle() {
                // Windows compares the publisher string exactly, so the RDN order and the ", "
                // separator must match what it expects.
                override fun toString(name: X500Name): String = name.rdNs.joinToString(", ") { rdn ->
                    val attribute = rdn.first
                    // Attributes without a known short name fall back to their dotted OID.
                    val key = defaultSymbols[attribute.type] ?: attribute.type.id
                    val value = attribute.value.toString()
                    if (value.any { it in x500EscapeChars })
                        "$key=\"${value.replace("\"", "\"\"")}\""
                    else
                        "$key=$value"
                }
            }
            return X500Name.getInstance(style, ASN1InputStream(publisherX500Name.encoded).readObject()).toString()
        }

        /**
         * Computes the 13 character string Windows derives from the publisher distinguished name. Only the name is
         * hashed, so this function takes a string, not a cert.
         */
        fun computeMSIXPublisherId(x500: String): String {
            // The hash input is the publisher string encoded as UTF-16LE, not UTF-8; any other
            // encoding gives a different ID.
            val hash = x500.toByteArray(Charsets.UTF_16LE).sha256()
            // Only the first 8 bytes (64 bits) are used; shifting left by one pads them to 65
            // bits, which is exactly 13 groups of 5.
            val hashPrefix = hash.sliceArray(0..7)
            var remainingBits = BigInteger(+1, hashPrefix).shiftLeft(1)
            val mask = BigInteger.valueOf(0b1_1111)
            // This base-32 alphabet drops I, L, O and U.
            val base32Alphabet = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
            return buildString {
                // 13 base-32 digits consume all 65 bits of the shifted value.
                repeat(13) {
                    val digitValue = remainingBits.and(mask).byteValueExact()
                    remainingBits = remainingBits.shiftRight(5)
                    append(base32Alphabet[digitValue.toInt() and 0xFF])
                }
            }.also {
                // After 13 shifts all 65 bits are consumed, so anything left would mean the digit
                // count is wrong.
                check(remainingBits == BigInteger.ZERO)
            }.lowercase(Locale.ROOT).reversed()
        }
    }
}
