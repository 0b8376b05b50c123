package hydraulic.factory.tasks.cached

import hydraulic.factory.builds.Build
import hydraulic.utils.hashing.fingerprint
import java.nio.file.Path

/** A cached task whose output is the directory tree it builds in its cache entry. */
abstract class CachedTreeTask(build: Build, cacheVersion: Int = 1) : CachedBuildTask<Path>(build, cacheVersion), SummarizablePathTask {
    /**
     * Holds the load count, path and fingerprint, so the tree is fingerprinted once per load.
     */
    private var fingerprinted: Triple<Int, Path, String>? = null

    /**
     * The entry directory itself is the tree.
     */
    override fun loadFrom(cacheEntry: Path): Path = cacheEntry

    /** The tree directory. */
    override val result: Path get() = super.result

    /** The [result]. */
    override val pathToGet: Path get() = result

    /** The fingerprint of the [result]'s contents, so dependants rebuild only when the tree changed. */
    override fun summarize(): String {
        val path = result
        // Reused only if [result] hasn't been reloaded and still names the same path, because
        // fingerprinting walks the whole tree.
        fingerprinted?.let { (n, p, f) -> if (n == loads && p == path) return f }
        return path.fingerprint().also { fingerprinted = Triple(loads, path, it) }
    }
}
