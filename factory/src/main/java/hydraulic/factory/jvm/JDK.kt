package hydraulic.factory.jvm

import hydraulic.factory.tasks.Gettable
import hydraulic.utils.error.UserError
import java.nio.file.Path
import java.util.Properties
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.reader

/** A JDK in the directory [path], as its `release` file describes it. */
class JDK(directory: Path) : Gettable {
    /**
     * Normalized and absolute, so [path] and the paths resolved from it don't depend on the
     * working directory or `..` segments.
     */
    val path: Path = directory.toAbsolutePath().normalize()

    /**
     * Lazy, so a directory without a release file fails only when a value is first read, not on
     * construction.
     */
    private val release: Properties by lazy {
        val file = path.resolve("release")
        if (!file.exists()) throw UserError("$path is not a JDK: it has no release file.")
        Properties().apply { file.reader().use { load(it) } }
    }

    /**
     * Release values are quoted, e.g. JAVA_VERSION="17.0.2", and the quotes are removed here.
     */
    private fun releaseValue(key: String): String? = release.getProperty(key)?.trim()?.removeSurrounding("\"")

    /** The JAVA_VERSION of the release file; an old-style `1.8.0_292` reads as 8.0.292. */
    val javaVersion: Runtime.Version by lazy {
        val text = releaseValue("JAVA_VERSION") ?: throw UserError("The release file of the JDK at $path has no JAVA_VERSION.")
        // Runtime.Version can't parse the `1.` prefix or `_`, so `1.8.0_292` is rewritten to
        // `8.0.292` first.
        Runtime.Version.parse(if (text.startsWith("1.")) text.removePrefix("1.").replace('_', '.') else text)
    }

    /** The jmod files jlink can link from; empty when the JDK has no `jmods` directory. */
    val modulesForLinking: List<Path> by lazy {
        val jmods = path.resolve("jmods")
        // Sorted, so the order doesn't depend on the order the directory is listed in.
        if (jmods.isDirectory()) jmods.listDirectoryEntries("*.jmod").sorted() else emptyList()
    }

    override val pathToGet: Path get() = path

    override fun toString() =
        "JDK $javaVersion (${releaseValue("IMPLEMENTOR") ?: "unknown vendor"}) at $path, ${modulesForLinking.size} jmods"
}
