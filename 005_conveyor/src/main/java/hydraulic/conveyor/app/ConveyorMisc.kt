package hydraulic.conveyor.app

import java.nio.ByteBuffer
import org.jetbrains.annotations.VisibleForTesting

/**
 * The returned slice starts at the token and spans bufferSpace bytes, so the token's own bytes
 * count toward that space; limit throws if this runs past capacity.
 */
fun findTokenSliceInBuffer(binary: ByteBuffer, token: String, bufferSpace: Int): ByteBuffer {
    binary.findBytesInBuffer(token.toByteArray()).let {
        if (it != null) return it.limit(it.position() + bufferSpace)
    }
    throw IllegalArgumentException("Could not locate $token in launcher byte buffer.")
}

/**
 * Returns a new buffer sliced from this byteBuffer, positioned at the bytes if found, or `null` if not.
 *
 * Note, for performance, we don't make a full copy but just use [duplicate], which means the returned buffer
 * shares its content with this one.
 */
@VisibleForTesting
internal fun ByteBuffer.findBytesInBuffer(bytesToSearchFor: ByteArray): ByteBuffer? {
    // A negative lastIndex (search bytes longer than the limit) makes the loop empty and yields
    // null.
    val lastIndex = limit() - bytesToSearchFor.size
    outer@ for (index in 0..lastIndex) {
        for ((bindex, byte) in bytesToSearchFor.withIndex()) {
            if (get(index + bindex) != byte) {
                // A mismatch at the final candidate offset means no match exists.
                if (index == lastIndex) {
                    return null
                }
                continue@outer
            }
        }
        // Absolute get calls leave this buffer's position unchanged.
        return duplicate().position(index).limit(index+bytesToSearchFor.size)
    }
    return null
}

fun String.xmlEscape(): String {
    // Ampersands must be replaced first, or the ampersands added by later entities would be
    // escaped again.
    return this
        .replace("&", "&amp;")
        .replace("\"","&quot;")
        .replace("<","&lt;")
        .replace(">","&gt;")
        .replace("'","&apos;")
}

fun String.powerShellQuoteAndEscape(): String {
    // Backticks are doubled first so the backticks added for quotes and dollars stay single.
    var result = replace("`","``")
    result = result.replace("\"","`\"")
    result = result.replace("$","`$")
    return result
}
