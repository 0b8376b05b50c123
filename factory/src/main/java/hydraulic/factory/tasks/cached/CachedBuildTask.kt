package hydraulic.factory.tasks.cached

import hydraulic.diskcache.DiskCache
import hydraulic.factory.builds.Build
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.progress.IgnoreProgress
import hydraulic.progress.ProgressReport
import hydraulic.shell.Shell
import hydraulic.types.progress.Progress
import java.nio.file.Path
import java.util.function.Consumer

/**
 * A task whose output is kept in the build's disk cache. Its entry's key covers the task's class
 * and [cliName], [getVersion], [getCacheKey] and [summarizeDependency] of each dependency, so the
 * task is rebuilt only when one of these changes (or a rerun is asked for). The task builds into
 * the entry, and [result] is then read from it with [loadFrom], on a rebuild and a cache hit alike.
 */
abstract class CachedBuildTask<out T>(private val build: Build, private val cacheVersion: Int = 1) :
    BuildTaskWithResult<T>, Summarizable, Progress.Trackable, Gettable, DiskCacheable<T> {

    /**
     * Null until the build starts or loads the task. [pathToGet] and [shell] depend on it.
     */
    private var entryDirectory: Path? = null
    /**
     * Set only by [loadFromEntry], so [summarize] fails before the entry is complete.
     */
    private var hashedKey: String? = null
    /**
     * A sentinel rather than null, because T may be nullable and null can be a real result.
     */
    private var loaded: Any? = NOT_LOADED

    /** Counts the loads of [result], so values derived from it can tell when it was reloaded. */
    internal var loads = 0
        private set

    abstract override fun getCacheKey(): String

    override fun getVersion(): Int = cacheVersion

    abstract override fun loadFrom(cacheEntry: Path): T

    /** What [loadFrom] read from the cache entry after the task was built or found in the cache. */
    override val result: T
        get() {
            // Throws IllegalStateException when read before the task is built or while it is being
            // rebuilt.
            check(loaded !== NOT_LOADED) { "The result of $cliName was read before the task was built." }
            @Suppress("UNCHECKED_CAST")
            return loaded as T
        }

    /** The cache entry directory. */
    override val pathToGet: Path
        get() = entryDirectory ?: error("$cliName has not been built yet.")

    /** How a dependency shows in this task's cache key; by default its own [Summarizable.summarize]. */
    open fun summarizeDependency(dependency: Summarizable): String = dependency.summarize()

    /** The task's cache key, hashed, so dependants are rebuilt whenever this task is. */
    override fun summarize(): String = hashedKey ?: error("$cliName has not been built yet.")

    /** Whether building the task downloads from the network; a failure to download is then reported as such. */
    open val downloadsFromNetwork: Boolean get() = false

    /** The progress report the build starts this task with; null means one labelled with [taskDisplayName]. */
    open var progressReportBase: ProgressReport? = null

    /** Where the task reports progress: the build's tracker unless set with [trackProgressWith]. */
    final override var progressTracker: Progress.Consumer = build.progressTracker
        /**
         * Changed only through [trackProgressWith].
         */
        private set

    override fun trackProgressWith(tracker: Progress.Consumer?): CachedBuildTask<T> {
        // A null tracker discards progress rather than falling back to the build's tracker.
        progressTracker = tracker ?: IgnoreProgress
        return this
    }

    /** A new shell at the cache entry being built (the working directory otherwise), reporting to [progressTracker]. */
    protected fun shell(): Shell = Shell.at(entryDirectory ?: Path.of("")).trackProgressWith(progressTracker)

    /**
     * The cache entry for [key], filled by [fill] if it was never written. Keys are shared by all
     * tasks of the build. Whatever [fill] throws leaves nothing stored and is rethrown. The entry
     * must be closed.
     */
    fun cacheGet(key: String, fill: (Path) -> Unit): DiskCache.OpenedEntry = build.cache.get(key, false, Consumer { fill(it) })

    /** The same as [cacheGet]. */
    fun get(key: String, fill: (Path) -> Unit): DiskCache.OpenedEntry = cacheGet(key, fill)

    /** Opens the cache entry for [key], created if missing, lets [edit] change its directory and records it. The entry must be closed. */
    fun cacheEdit(key: String, edit: (Path) -> Unit): DiskCache.OpenedEntry = build.cache.edit(key, false, Consumer { edit(it) })

    /** The full key of this task's cache entry, given the dependencies it is built with. */
    internal fun fullCacheKey(dependencies: Collection<BuildTask>): String = buildString {
        // The class name and [cliName] keep tasks with equal [getCacheKey] text from sharing an
        // entry. Raising [getVersion] changes the key too.
        append("# ").append(javaClass.name).append(" (").append(cliName).append("), version ").append(getVersion()).append("\n\n")
        append(getCacheKey()).append("\n")
        // Sorted, so the order dependencies are listed in doesn't change the key. A dependency
        // that isn't Summarizable adds only its name.
        val lines = dependencies.map { "- ${it.cliName}: " + if (it is Summarizable) summarizeDependency(it) else "" }.sorted()
        // The section appears only when there are dependencies, so a task without any has a key of
        // the header and [getCacheKey] alone.
        if (lines.isNotEmpty()) append("\n## Dependencies\n\n").append(lines.joinToString("\n")).append("\n")
    }

    /** Called by the build before [build] fills [directory]. */
    internal fun startBuildingInto(directory: Path) {
        entryDirectory = directory
        // Cleared, so [result] can't return the previous build's value while the entry is being
        // filled.
        loaded = NOT_LOADED
    }

    /** Called by the build once [entry] holds the output: reads [result] from it. */
    internal fun loadFromEntry(entry: DiskCache.OpenedEntry) {
        entryDirectory = entry.directory
        hashedKey = entry.hashedKey
        // Cleared before [loadFrom] runs, so if it throws, [result] reports "not built" rather
        // than a stale value.
        loaded = NOT_LOADED
        loaded = loadFrom(entry.directory)
        // Incremented only after a successful load. CachedTreeTask compares it to tell whether its
        // cached fingerprint is stale.
        loads++
    }

    /**
     * A private object, so no value [loadFrom] returns can be identical to it.
     */
    private object NOT_LOADED
}
