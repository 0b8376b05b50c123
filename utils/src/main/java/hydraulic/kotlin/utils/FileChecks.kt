package hydraulic.kotlin.utils

import java.nio.file.Files
import java.nio.file.Path

/** Asserts that [p] is an existing directory. */
fun assertIsDirectory(p: Path) {
    // This throws IllegalStateException, unlike verifyIsExistingFile, which throws
    // NoSuchFileException.
    p.assertIsDirectory()
}

/** Throws unless [p] is an existing regular file. */
fun verifyIsExistingFile(p: Path) = p.verifyIsExistingFile()

/**
 * Copies the resource [resource], found as [cls] finds resources (relative to its package unless it
 * starts with "/"), to [dest].
 */
fun copyResourceTo(cls: Class<*>, resource: String, dest: Path) {
    val stream = cls.getResourceAsStream(resource) ?: throw IllegalStateException("Resource $resource not found beside ${cls.name}")
    // An existing dest is overwritten, and the stream is closed even if the copy fails.
    stream.use { Files.copy(it, dest, java.nio.file.StandardCopyOption.REPLACE_EXISTING) }
}
