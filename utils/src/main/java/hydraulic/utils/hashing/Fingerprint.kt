package hydraulic.utils.hashing

import hydraulic.kotlin.utils.text.toHexString
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.io.path.isDirectory
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.readSymbolicLink

/**
 * A stable hash of the file's contents, as lower-case hex. For a directory it covers the relative
 * names and contents of everything inside it, so equal trees have equal fingerprints wherever they
 * are.
 */
fun Path.fingerprint(): String {
    val digest = MessageDigest.getInstance("SHA-256")
    fun add(file: Path) = when {
        file.isSymbolicLink() -> digest.update(("link:" + file.readSymbolicLink()).toByteArray())
        file.isDirectory(LinkOption.NOFOLLOW_LINKS) -> digest.update("dir".toByteArray())
        else -> Files.newInputStream(file).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
    }
    if (isDirectory()) {
        Files.walk(this).use { paths -> paths.sorted().toList() }.forEach {
            digest.update(("\u0000" + relativize(it).toString().replace('\\', '/') + "\u0000").toByteArray())
            add(it)
        }
    } else add(this)
    return digest.digest().toHexString()
}
