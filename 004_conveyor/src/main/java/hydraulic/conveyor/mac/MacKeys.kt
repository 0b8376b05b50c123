package hydraulic.conveyor.mac

import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.config.models.EdDSASigningKey
import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.cryptography.CurvePoints

import java.security.interfaces.EdECPublicKey
import java.util.Base64

import kotlin.io.path.exists

@BaseScope
class MacKeys(appConfig: AppConfig) {
    private val macConfig = appConfig.mac

    // True when a usable certificate or key store is present on disk.
    val canNotarizeQuick = appConfig.targetingMac && let {
        // A derived, not self-signed key with its certificate file on disk is enough. Otherwise an
        // existing key store path is required. The !! relies on mac config being present whenever
        // targetingMac is true.
        if (macConfig!!.signingKey.derived
            && !macConfig.isSelfSigned
            && macConfig.certificateAsPath.exists()
        ) return@let true
        val keyStore = macConfig.signingKey.keyStoreOrDriver
        val keyStorePath = keyStore?.path
        keyStorePath != null && keyStorePath.exists()
    }

    /**
     * Lazy so key material is loaded only when signing or a summary actually needs it.
     */
    val codeSigningKey: X509SigningKey? by lazy { X509SigningKey(appConfig, this) }
    val sparkleSigningKey: EdDSASigningKey by lazy { EdDSASigningKey(appConfig) }
    /**
     * Base64 of the raw encoded Ed25519 public point, taken from the lazily created Sparkle key.
     */
    val sparklePublicKeyAsString by lazy {
        Base64.getEncoder()
            .encodeToString(CurvePoints.encodeRaw(sparkleSigningKey.keyPair.public as EdECPublicKey))
    }
}
