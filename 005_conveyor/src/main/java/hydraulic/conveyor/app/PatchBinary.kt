package hydraulic.conveyor.app

import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path

/**
 * Rewrites the [bufferSpace] bytes of this file that start at the first [token]: [block] writes
 * into them (from the token's first byte on) and the file is saved. Writing past them throws
 * [java.nio.BufferOverflowException] and leaves the file as it was.
 */
fun Path.patchBinary(token: String, bufferSpace: Int, block: (ByteBuffer) -> Unit) {
    // wrap shares the file's array, so what the block writes into the slice lands in
    // bytes.array().
    val bytes = ByteBuffer.wrap(Files.readAllBytes(this))
    block(findTokenSliceInBuffer(bytes, token, bufferSpace))
    // The file is written only after the block returns; an exception from the block leaves it
    // untouched.
    Files.write(this, bytes.array())
}
