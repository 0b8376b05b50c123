package hydraulic.conveyor.licensing.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/** What an [Authorization] was granted on, recorded as text. */
@Serializable
data class Evidence(
    @ProtoNumber(1) val description: String,
)
