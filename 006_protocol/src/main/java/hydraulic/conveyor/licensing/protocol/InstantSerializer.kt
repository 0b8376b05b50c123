/*
 * Encodes java.time.Instant as one long of epoch milliseconds, described as a primitive LONG, so
 * Instant properties serialize as plain numbers.
 */
package hydraulic.conveyor.licensing.protocol

import java.time.Instant

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializer(forClass = Instant::class)
object InstantSerializer : KSerializer<Instant> {
    override fun deserialize(decoder: Decoder): Instant = Instant.ofEpochMilli(decoder.decodeLong())
    /**
     * toEpochMilli drops sub-millisecond precision, so a round trip truncates: an instant
     * 1,001,500,000 ns after the epoch comes back as 1001 ms.
     */
    override fun serialize(encoder: Encoder, value: Instant) = encoder.encodeLong(value.toEpochMilli())
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("java.time.Instant", PrimitiveKind.LONG)
}
