package hydraulic.conveyor.mac

import com.typesafe.config.Config

import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.builds.Summarizable
import hydraulic.types.progress.Progress
import hydraulic.utils.text.ComparableVersion

import java.nio.file.Path

class MacSigner(appConfig: AppConfig, private val keys: MacKeys, private val signingPlist: Config) :
    Summarizable {
    private val signingRequested = appConfig.mac?.sign ?: false
    private val willSign = appConfig.targetingMac && signingRequested
    private val isSelfSigned = appConfig.mac?.isSelfSigned ?: false
    private val entitlementsPlist = appConfig.mac?.entitlementsPlist
    private val bundleId: String by lazy { signingPlist.getString("CFBundleIdentifier") }
    private val useZSign = appConfig.useZSign

    /**
     * Null when signing is not requested, not targeting Mac, or no code-signing key is available.
     * In those cases signJarContents and signBundle do nothing.
     */
    private val signer by lazy {
        if (!willSign) return@lazy null
        val codeSigningKeyIfLoaded = keys.codeSigningKey ?: return@lazy null
        // Read only when a signer is built, so a plist without this key fails here rather than at
        // construction.
        val minimumSystemVersion = ComparableVersion(signingPlist.getString("LSMinimumSystemVersion"))

        MacSignerImpl(
            if (useZSign) {
                ZSignMacSignerImpl(
                    codeSigningKeyIfLoaded,
                    minimumSystemVersion
                )
            } else {
                RCodeSignMacSignerImpl(
                    codeSigningKeyIfLoaded
                )
            }
        )
    }

    override fun summarize(): String {
        val willSign = willSign
        // Self-signed builds count as available even without certificate or key store files.
        val willNotarize = willSign && (keys.canNotarizeQuick || isSelfSigned)
        return if (willSign) """
            Available: $willNotarize
            Self-signing: $isSelfSigned
            With key: ${keys.codeSigningKey?.summarize() ?: "<none>"}
            Library: ${if (useZSign) "zsign" else "rcodesign"}
        """.trimIndent() else {
            "Signing not requested."
        }
    }

    fun signJarContents(path: Path, progress: Progress.Consumer) {
        // entitlementsPlist!! is evaluated only when a signer exists, so it throws only if signing
        // is active without an entitlements plist.
        signer?.signJarContents(path, entitlementsPlist!!, bundleId, progress)
    }

    fun signBundle(path: Path, attrsDir: Path, progress: Progress.Consumer) {
        signer?.signBundle(path, entitlementsPlist!!, attrsDir, progress)
    }
}
