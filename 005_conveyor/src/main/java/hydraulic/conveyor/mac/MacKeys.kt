/*
 * Gathers the Mac signing keys for one build scope. It holds a flag telling whether notarization
 * inputs are present, an Apple code-signing key loaded from the mac config, and a Sparkle EdDSA
 * key derived from the root signing key, along with that key's Base64 public form. Each key is
 * loaded or derived only when a caller first reads it.
 */
package hydraulic.conveyor.mac

import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.config.models.CodeSigningKey
import hydraulic.conveyor.config.models.EdDSASigningKey
import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.cryptography.CurvePoints

import java.nio.file.Files
import java.security.interfaces.EdECPublicKey
import java.util.Base64

@BaseScope
class MacKeys(appConfig: AppConfig, build: ConveyorBuild) {
    private val macConfig = appConfig.mac

    /**
     * True in two cases: a "derived" key that isn't self-signed and whose certificate file exists,
     * or a signingKey naming an existing file under the origin directory. It is always false when
     * not targeting Mac.
     */
    val canNotarizeQuick: Boolean = if (appConfig.targetingMac) {
        (macConfig!!.signingKey == "derived" && !macConfig.isSelfSigned && Files.exists(macConfig.certificateAsPath)) ||
            Files.exists(build.originDirectory.resolve(macConfig.signingKey))
    } else false

    // Loaded on first use only.
    val codeSigningKey: X509SigningKey? by lazy {
        if (!appConfig.targetingMac) return@lazy null

        CodeSigningKey.loadFrom(macConfig!!, appConfig.signingKey, CodeSigningKey.Type.APPLE, passphrase = appConfig.passphrase) as X509SigningKey
    }

    // Derived from the root key on first use only.
    val sparkleSigningKey: EdDSASigningKey by lazy {
        // This derivation doesn't check targetingMac, so it runs whenever the key is first read.
        val key = appConfig.signingKey.deriveKeyPairFromRoot(CodeSigningKey.Type.SPARKLE)
        EdDSASigningKey(key)
    }

    val sparklePublicKeyAsString: String by lazy {
        val key = sparkleSigningKey.keyPair.public as EdECPublicKey
        // The raw curve point is Base64-encoded.
        val bytes = CurvePoints.encodeRaw(key)
        Base64.getEncoder().encodeToString(bytes)
    }
}
