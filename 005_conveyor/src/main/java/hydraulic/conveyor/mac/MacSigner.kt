/*
 * Wraps Mac code signing behind a signer that is built on first use. The signer exists only when
 * the build targets Mac, signing is requested and a code-signing key loads. Otherwise it stays
 * null, and both sign methods then do nothing. summarize reports this state without signing
 * anything.
 */
package hydraulic.conveyor.mac

import com.typesafe.config.Config

import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.builds.Summarizable
import hydraulic.types.progress.Progress
import hydraulic.utils.text.ComparableVersion

import java.nio.file.Path

class MacSigner(appConfig: AppConfig, private val keys: MacKeys, private val signingPlist: Config) : Summarizable {
    private val signingRequested = appConfig.mac?.sign ?: false
    private val willSign = appConfig.targetingMac && signingRequested
    private val isSelfSigned = appConfig.mac?.isSelfSigned ?: false
    private val entitlementsPlist = appConfig.mac?.entitlementsPlist

    /**
     * Read from the plist only when jar contents are actually signed.
     */
    private val bundleId by lazy { signingPlist.getString("CFBundleIdentifier") }

    private val signer by lazy {
        if (!willSign) {
            return@lazy null
        }

        val key = keys.codeSigningKey ?: return@lazy null

        // The plist's minimum macOS version goes to the signer implementation.
        val version = ComparableVersion(signingPlist.getString("LSMinimumSystemVersion"))
        MacSignerImpl(key, version)
    }

    override fun summarize(): String {
        if (willSign) {
            // Available is true when notarization inputs exist or the build is self-signed.
            val canSignOrIsSelfSigning = willSign && (keys.canNotarizeQuick || isSelfSigned)
            return """
                Available: $canSignOrIsSelfSigning
                Self-signing: $isSelfSigned
                With key: ${keys.codeSigningKey?.summarize() ?: "<none>"}
            """.trimIndent()
        }

        return "Signing not requested."
    }

    /**
     * Signs the contents of the given jar, if signing is enabled.
     */
    fun signJarContents(path: Path, progress: Progress.Consumer) {
        // With a signer present, a missing entitlements plist throws here.
        signer?.signJarContents(
            jarPath = path,
            entitlementsPList = entitlementsPlist!!,
            bundleId = bundleId,
            progress = progress
        )
    }

    fun signBundle(path: Path, attrsDir: Path, progress: Progress.Consumer) {
        signer?.signBundle(path, entitlementsPlist!!, attrsDir, progress)
    }
}
