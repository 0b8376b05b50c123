package hydraulic.shell.impl

import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import org.apache.commons.compress.parallel.ScatterGatherBackingStore

/**
 * Holds one parallel zip stream's compressed entries in the file [target], which is written first,
 * then read back, and deleted on close.
 */
class NIOScatterGatherBackingStore(private val target: Path) : ScatterGatherBackingStore {
    /**
     * The file is created as soon as the store is constructed.
     */
    private var output: OutputStream? = Files.newOutputStream(target).buffered()

    override fun writeOut(data: ByteArray, offset: Int, length: Int) {
        (output ?: error("$target is closed for writing")).write(data, offset, length)
    }

    override fun closeForWriting() {
        // Setting output to null makes a second call do nothing, and any later writeOut fails.
        output?.close()
        output = null
    }

    override fun getInputStream(): InputStream = Files.newInputStream(target)

    override fun close() {
        try {
            closeForWriting()
        } finally {
            // The file is deleted even when closing the writer throws.
            Files.deleteIfExists(target)
        }
    }
}
