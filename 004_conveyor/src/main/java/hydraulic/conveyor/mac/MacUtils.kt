package hydraulic.conveyor.mac

import hydraulic.kotlin.utils.verifyIsExistingFile
import java.io.OutputStream
import java.nio.file.Path
import java.security.DigestInputStream
import java.security.MessageDigest
import kotlin.io.path.inputStream

/**
 * Returns the raw digest bytes; the file must already exist or verification fails first.
 */
fun Path.digestToByteArray(algorithm: String): ByteArray {
    verifyIsExistingFile()
    val md = MessageDigest.getInstance(algorithm)
    val inputStream = inputStream().buffered()
    val digestInputStream = DigestInputStream(inputStream, md)
    // We have to read the entire file.
    return digestInputStream.use {
        // Draining the stream is what feeds every byte through the digest.
        it.copyTo(OutputStream.nullOutputStream())
        digestInputStream.messageDigest.digest()
    }
}
