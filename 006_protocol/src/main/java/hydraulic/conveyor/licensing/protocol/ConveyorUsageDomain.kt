/*
 * Describes a usage domain as a site URL plus a Conveyor version string, stored as protobuf fields
 * 1 and 2 under serial name "d".
 */
package hydraulic.conveyor.licensing.protocol

import java.net.URI

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
@SerialName("d")
data class ConveyorUsageDomain(
    @ProtoNumber(1) @Serializable(with = URISerializer::class) val siteURL: URI,
    @ProtoNumber(2) val conveyorVersion: String,
) : UsageDomain() {
    init {
        // check throws IllegalStateException, so an empty or whitespace-only URL cannot be
        // constructed.
        check(siteURL.toString().isNotBlank())
    }

    override fun toString(): String {
        return "$siteURL with v${conveyorVersion}"
    }
}
