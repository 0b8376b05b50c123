package hydraulic.factory.tasks.cached

import java.nio.file.Path

/** Something whose output is stored in the disk cache under a key and read back from its entry. */
interface DiskCacheable<out T> {
    /** Text covering every setting that changes the output; a change means a rebuild. */
    fun getCacheKey(): String

    /** Raised when the way the output is made changes, so older entries are not reused. */
    fun getVersion(): Int

    /** Reads the output from the cache entry directory [cacheEntry]. */
    fun loadFrom(cacheEntry: Path): T
}
