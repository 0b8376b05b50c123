package hydraulic.conveyor.licensing.protocol

import java.net.URI

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Serializes a [URI] as its string form. A string that is not a valid URI throws URISyntaxException on decoding. */
object URISerializer : KSerializer<URI> {
    /**
     * A primitive string kind, so JSON writes the URI as one quoted string.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("java.net.URI", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: URI) = encoder.encodeString(value.toString())
    /**
     * No normalizing on either side: an escape such as %20 stays as written and round-trips.
     */
    override fun deserialize(decoder: Decoder): URI = URI(decoder.decodeString())
}
