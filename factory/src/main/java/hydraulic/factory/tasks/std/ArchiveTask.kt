package hydraulic.factory.tasks.std

import hydraulic.factory.builds.Build
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.shell.Shell
import java.nio.file.Path
import kotlin.io.path.isDirectory

/**
 * Archives [input]'s [Gettable.pathToGet] (a directory's contents, or a single file) into [fileName]
 * in the cache entry. A name ending in `.zip` makes a zip at [compressionLevel]; `.tar`, `.tar.gz`,
 * `.tgz` and `.tar.xz` make a tarball compressed as the suffix says. The result is the archive.
 */
open class ArchiveTask<T : Gettable>(
    build: Build,
    private val input: T,
    val fileName: String,
    private val compressionLevel: Shell.CompressionLevel
) : CachedBuildTask<Path>(build, 1) {
    /**
     * The file name is part of the key because it decides both the format and the path [loadFrom]
     * reads. The level is included even for tarballs.
     */
    override fun getCacheKey() = "Archive $fileName, compression ${compressionLevel.name.lowercase()}"

    override fun build(shell: Shell) {
        // A single file is copied into a directory from mktmp, so zip and tar always receive a
        // directory.
        val source = input.pathToGet.let { path ->
            if (path.isDirectory()) path else shell.mktmp().also { shell.cp(path, it) }
        }
        val destination = shell.path(fileName)
        if (fileName.endsWith(".zip")) {
            // Only zip takes the level. A tarball's compression comes from the suffix.
            shell.zipOptions.compressionLevel = compressionLevel
            shell.zip(source, destination)
        } else {
            shell.tar(source, destination)
        }
    }

    /**
     * Must name the same file that [build] wrote.
     */
    override fun loadFrom(cacheEntry: Path): Path = cacheEntry.resolve(fileName)
}
