package hydraulic.utils.grabbag

import java.nio.ByteBuffer

/** Marks code that can't be reached; throws if it is. */
fun unreachable(message: String? = null): Nothing = throw IllegalStateException(message ?: "Unreachable code was reached")

/** Writes [s] as UTF-8 followed by a zero byte; throws BufferOverflowException if it doesn't fit. */
fun ByteBuffer.putNullTerminatedString(s: String) {
    put(s.toByteArray())
    put(0)
}
