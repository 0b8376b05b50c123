package hydraulic.conveyor.win

import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.conveyor.config.views.AppConfig
import kotlin.io.path.exists

@BaseScope
class WindowsKeys(appConfig: AppConfig) {
    /** A quick check for whether we have all the right keys and certs for signing Windows apps. */
    val hasKeyQuickCheck: Boolean = if (appConfig.targetingWindows) {
        // Derived keys pass if the certificate is self-signed or the certificate file exists. Any
        // key can also pass through an existing key store path or cloud signing.
        with (appConfig.windows!!) {
            when {
                signingKey.derived ->
                    if (isSelfSigned) true
                    else certificateAsPath.exists()
                else -> false
            } || (signingKey.keyStoreOrDriver?.path?.exists() == true) ||
            signingKey.isCloudSigning
        }
    } else false

    /**
     * The key is computed lazily on first access, so the quick check never triggers the
     * computation.
     */
    val signingKey: X509SigningKey? by lazy { appConfig.computeSigningKey() }
}
