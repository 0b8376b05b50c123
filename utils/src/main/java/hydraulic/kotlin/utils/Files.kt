package hydraulic.kotlin.utils

import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.NotDirectoryException
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries

/** Returns this path, which must be an existing directory. */
fun Path.assertIsDirectory(): Path {
    // A missing path fails the same way as a file does; a symlink to a directory passes.
    check(isDirectory()) { "$this is not a directory" }
    return this
}

/** Throws unless this is an existing regular file. */
fun Path.verifyIsExistingFile() {
    if (!Files.exists(this)) throw NoSuchFileException(toString())
    // A directory or other non-regular path also gives NoSuchFileException, with the reason
    // attached.
    if (!isRegularFile()) throw NoSuchFileException(toString(), null, "not a regular file")
}

/** Throws unless this is an existing directory. */
fun Path.verifyIsExistingDirectory() {
    if (!Files.exists(this)) throw NoSuchFileException(toString())
    if (!isDirectory()) throw NotDirectoryException(toString())
}

/** The only entry of this directory; fails unless there is exactly one. */
val Path.singleEntry: Path
    get() = listDirectoryEntries().also { check(it.size == 1) { "$this holds ${it.size} entries, not one" } }.single()

/** The whole file in a buffer positioned at its start. */
fun Path.readToByteBuffer(): ByteBuffer = ByteBuffer.wrap(Files.readAllBytes(this))

/** Copies this stream to [out] through a large buffer. */
fun InputStream.fasterTransferTo(out: OutputStream): Long {
    // A 1 MiB buffer is allocated on each call; neither stream is closed, and the byte count is
    // returned.
    val buffer = ByteArray(1024 * 1024)
    var total = 0L
    while (true) {
        val n = read(buffer)
        if (n < 0) return total
        out.write(buffer, 0, n)
        total += n
    }
}

/** Returns this string, which must not be blank. */
fun String.checkNonBlank(): String {
    // Whitespace-only text fails just as empty text does.
    check(isNotBlank()) { "Unexpected blank string" }
    return this
}
