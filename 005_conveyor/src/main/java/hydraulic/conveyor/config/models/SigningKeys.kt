package hydraulic.conveyor.config.models

import hydraulic.cryptography.PGPClearSigner
import java.security.KeyPair
import java.time.OffsetDateTime

/** The key Linux packages and the apt repository are signed with. */
class PGPSigningKey(keyPair: KeyPair, val creationDate: OffsetDateTime) : CodeSigningKey(keyPair) {
    /** A signer whose key carries [email] as its user id. */
    fun signer(email: String) = PGPClearSigner(keyPair, email, creationDate.toInstant())
}

/** The Ed25519 key Sparkle updates for macOS are signed with. */
class EdDSASigningKey(keyPair: KeyPair) : CodeSigningKey(keyPair)
