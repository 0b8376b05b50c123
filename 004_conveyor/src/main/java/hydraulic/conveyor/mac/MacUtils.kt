package hydraulic.conveyor.mac

import hydraulic.kotlin.utils.verifyIsExistingFile
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.io.path.inputStream

/**
 * Returns the raw digest bytes; the file must already exist or verification fails first.
 */
fun Path.digestToByteArray(algorithm: String): ByteArray = digests(algorithm).single()

/**
 * Returns the raw digest bytes for each of [algorithms], in the same order, reading the file once;
 * the file must already exist or verification fails first.
 */
fun Path.digests(vararg algorithms: String): List<ByteArray> {
    verifyIsExistingFile()
    val mds = algorithms.map { MessageDigest.getInstance(it) }
    // We have to read the entire file, feeding every byte through each digest.
    inputStream().use { input ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            for (md in mds) md.update(buffer, 0, read)
        }
    }
    return mds.map { it.digest() }
}
