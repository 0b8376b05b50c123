package hydraulic.conveyor.linux

import hydraulic.conveyor.app.LinuxOsScope
import hydraulic.conveyor.config.models.CodeSigningKey
import hydraulic.conveyor.config.models.PGPSigningKey
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.LinuxConfig
import hydraulic.cryptography.PGPClearSigner

/** The PGP key the apt repository is signed with, derived from the root key, with `app.linux.contact-email` as its user id. */
@LinuxOsScope
class LinuxKeys(private val appConfig: AppConfig, private val linux: LinuxConfig) {
    /** Made on first use, so the root key is only unlocked when something is signed or the key is shown. */
    val signer: PGPClearSigner by lazy {
        // Using the root's creation date keeps the PGP key's fingerprint, which covers its
        // creation time, the same on every run for the same key pair.
        val root = appConfig.signingKey
        PGPSigningKey(root.deriveKeyPairFromRoot(CodeSigningKey.Type.PGP), root.creationDate).signer(linux.contactEmail)
    }
}
