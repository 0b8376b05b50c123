/*
 * Describes a serializable grant for a usage domain, backed by evidence, with issue and expiry
 * times, optional launch messages and a pending-payment flag.
 */
package hydraulic.conveyor.licensing.protocol

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Protobuf field numbers identify each field in encoded data, so changing them breaks decoding of
 * existing authorizations.
 */
@SerialName("A")
@Serializable
class Authorization(
    @ProtoNumber(1)
    val forDomain: UsageDomain,
    @ProtoNumber(2)
    val evidence: Evidence,
    @ProtoNumber(3)
    @Serializable(with = InstantSerializer::class)
    val issuedAt: Instant,
    @ProtoNumber(4)
    @Serializable(with = InstantSerializer::class)
    val expiresAt: Instant,

    @ProtoNumber(5)
    val everyLaunchMessage: String? = null,
    @ProtoNumber(6)
    val firstLaunchMessage: String? = null,

    @ProtoNumber(7)
    val pendingPayment: Boolean = false,
) {
    /**
     * check throws IllegalStateException when expiresAt equals or precedes issuedAt, rejecting
     * empty or inverted validity windows.
     */
    init { check(expiresAt.isAfter(issuedAt)) }
}
