/*
 * Loads the Windows code-signing key and exposes its certificate subject as the publisher
 * identity. A cheap file-existence check can answer whether a key is available without loading it.
 * The full key is loaded lazily on first access, and HSM login failures become user-facing errors.
 * x500Principal forces that load and fails when Windows isn't targeted.
 */
package hydraulic.conveyor.win

import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.config.models.CodeSigningKey
import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.utils.error.UserError
import java.io.IOException
import java.nio.file.Files
import javax.security.auth.x500.X500Principal
import javax.security.auth.login.LoginException

@BaseScope
class WindowsKeys(
    appConfig: AppConfig
) : X500PrincipalFromKeys {
    /**
     * True only when targeting Windows and either a "derived" key is self-signed or has its
     * certificate file already exported, or the signing key file exists; it checks files only, so
     * it can pass even when loading the key would fail.
     */
    val hasKeyQuickCheck = appConfig.targetingWindows && with(appConfig.windows!!) {
        if (signingKey == "derived") {
            if (isSelfSigned) return@with true
            val certAlreadyExported = Files.exists(certificateAsPath)
            if (certAlreadyExported) return@with true
        }
        Files.exists(signingKeyAsPath)
    }

    /**
     * Loaded once on first access and null when Windows isn't targeted; the cast throws if the
     * loaded key isn't an X509SigningKey.
     */
    val signingKey : X509SigningKey? by lazy {
        if (appConfig.targetingWindows) {
            try {
                CodeSigningKey.loadFrom(
                    appConfig.windows!!,
                    appConfig.signingKey,
                    CodeSigningKey.Type.WINDOWS,
                    appConfig.passphrase
                ) as X509SigningKey;
            } catch (e: IOException) {
                // An IOException without a cause is rethrown unchanged. A LoginException cause
                // becomes a UserError, with a dedicated message when its own cause reports an
                // expired PIN. Any other cause is rewrapped as an HSM communication failure.
                val cause = e.cause
                if (cause == null)
                    throw e
                if (cause is LoginException) {
                    if (cause.cause?.message == "CKR_PIN_EXPIRED")
                        throw UserError(
                            "Could not log in to HSM. Your PIN has expired."
                        );
                    throw UserError(
                        "Could not log in to HSM",
                        cause
                    );
                }
                throw IOException(
                    "Could not communicate with HSM",
                    e
                )
            }
        } else null
    }

    /** The subject of the Windows signing certificate, which is the MSIX publisher. */
    override val x500Principal: X500Principal
        get() = checkNotNull(signingKey) { "No Windows signing key: Windows isn't targeted." }.certificates.first().subjectX500Principal
}

/** Keys that name the publisher their certificate is issued to. */
interface X500PrincipalFromKeys {
    val x500Principal: X500Principal
}
