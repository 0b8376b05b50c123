package hydraulic.factory.builds

import hydraulic.diskcache.DiskCache
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.progress.ProgressReport
import hydraulic.shell.Shell
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import java.io.IOException
import java.nio.file.Path
import java.util.Collections
import java.util.IdentityHashMap
import java.util.function.Consumer
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import org.tinylog.kotlin.Logger

/**
 * A set of tasks and what building them needs: the directory requested outputs are copied to, the
 * disk cache for cached tasks, which cached tasks to rebuild anyway, and where progress goes.
 */
abstract class Build(
    val outputDir: Path,
    val cache: DiskCache,
    val rerun: Rerun,
    val progressTracker: Progress.Consumer,
) {
    /** Which cached tasks are rebuilt even when their cache entry exists. */
    enum class Rerun {
        /** None: cached outputs are used. */
        NONE,
        /** The tasks passed to [make], not their dependencies. */
        REQUESTED,
        /** Every cached task. */
        ALL
    }

    /** Every task of the build. A task made once per machine appears once for each, under the same [BuildTask.cliName]. */
    protected abstract fun allTasks(): Collection<BuildTask>

    /** The tasks called [name] (one per machine for machine-scoped tasks). */
    fun tasksByName(name: String): List<BuildTask> = allTasks().filter { it.cliName == name }

    /** The one task called [name]; a user error naming the candidates if there is none or more than one. */
    fun taskByName(name: String): BuildTask {
        val found = tasksByName(name)
        return when (found.size) {
            1 -> found.single()
            // Names are de-duplicated and sorted, so a task made once per machine is listed only
            // once.
            0 -> throw UserError("There is no task called '$name'. The tasks are: " + allTasks().map { it.cliName }.distinct().sorted().joinToString(", "))
            else -> throw UserError("There are ${found.size} tasks called '$name': " + found.joinToString("; ") { it.description(null) })
        }
    }

    /** A file or directory that [make] copied into [outputDir]: [from] is the task's path, [to] where it went. */
    data class Copied(val task: BuildTask, val from: Path, val to: Path)

    /**
     * What a [make] did: the tasks it [built], in order, those whose output came [fromCache], and what
     * it [copied] into the output directory.
     */
    data class MakeResult(val built: List<BuildTask>, val fromCache: List<BuildTask>, val copied: List<Copied>)

    /**
     * Builds [tasks] and what they depend on, dependencies first, then copies each requested task's
     * output into [outputDir]: its [Gettable.pathToGet] (every cached task has one), or else a path
     * result. A directory's contents are copied, a file goes in by name; paths already inside
     * [outputDir] stay where they are.
     *
     * Before anything is built, every task's [BuildTask.taskUnavailability] is evaluated,
     * dependencies first, and optional dependencies that can't run are set to null in their
     * fields. A requested task that can't run fails the make with a [UserError] giving the reason;
     * unavailable dependencies of the others are skipped.
     *
     * Cached tasks are looked up in the [cache] under their full key: a hit reads the result from
     * the entry, a miss (or a [rerun]) builds the task into the entry through a [Shell] rooted
     * there. Other tasks are built through a shell at [outputDir].
     */
    fun make(tasks: Collection<BuildTask>): MakeResult = Run(tasks).make()

    /**
     * State for one make. Tasks are tracked by identity, so two distinct tasks that compare equal
     * are never merged.
     */
    private inner class Run(tasks: Collection<BuildTask>) {
        private val requested = identitySet(tasks)
        /**
         * Drops repeated tasks and keeps the order of their first appearance.
         */
        private val requestedInOrder = tasks.filter(identitySet<BuildTask>()::add)
        private val unavailability = IdentityHashMap<BuildTask, BuildTask.Unavailable?>()
        private val resolving = identitySet<BuildTask>()
        private val finished = identitySet<BuildTask>()
        private val building = identitySet<BuildTask>()
        private val built = ArrayList<BuildTask>()
        private val fromCache = ArrayList<BuildTask>()
        private val entries = ArrayList<DiskCache.OpenedEntry>()

        fun make(): MakeResult {
            // Every requested task is checked before anything is built, so a blocked task costs no
            // work, and all blocked tasks are reported together.
            val blocked = requestedInOrder.mapNotNull { task -> resolve(task)?.let { task to it } }
            if (blocked.isNotEmpty())
                throw UserError(blocked.joinToString("\n") { (task, reason) -> "Task ${task.cliName} can't run: $reason" })
            try {
                requestedInOrder.forEach(::buildWithDependencies)
            } finally {
                // Entries are held open until every build is done and are closed even when a build
                // fails.
                entries.forEach { it.close() }
            }
            return MakeResult(built, fromCache, requestedInOrder.mapNotNull(::copyOut))
        }

        /** Evaluates whether [task] can run, after its dependencies and after nulling its unavailable optional ones. */
        private fun resolve(task: BuildTask): BuildTask.Unavailable? {
            // Null (able to run) is memoised too, which is why containsKey is used rather than a
            // null check.
            if (unavailability.containsKey(task)) return unavailability[task]
            // resolving holds the tasks on the current path, so meeting one again means a cycle.
            check(resolving.add(task)) { "The tasks depend on each other in a cycle through ${task.cliName}." }
            // Resolving dependencies first means their own optional fields are nulled before this
            // task is evaluated.
            task.getTaskDependencies().all.forEach(::resolve)
            for (field in TaskDependencies.optionalFields(task)) {
                val dependency = field.get(task) as? BuildTask ?: continue
                val reason = resolve(dependency) ?: continue
                Logger.debug { "${task.cliName} goes without ${dependency.cliName}: $reason" }
                // This changes the task itself: its later evaluation, cache key and build all see
                // no dependency here.
                field.set(task, null)
            }
            // Evaluated only after unavailable optional dependencies are gone, so it judges what
            // is left.
            val reason = task.taskUnavailability
            resolving.remove(task)
            unavailability[task] = reason
            return reason
        }

        private fun buildWithDependencies(task: BuildTask) {
            if (task in finished) return
            check(building.add(task)) { "The tasks depend on each other in a cycle through ${task.cliName}." }
            // Unavailable dependencies, required ones included, are left out here. Requested tasks
            // were already refused in make when they can't run.
            val dependencies = task.getTaskDependencies().all.filter { dependency ->
                val reason = resolve(dependency)
                if (reason != null) Logger.debug { "${task.cliName} is built without ${dependency.cliName}, which can't run: $reason" }
                reason == null
            }
            dependencies.forEach(::buildWithDependencies)
            if (task is CachedBuildTask<*>) buildCached(task, dependencies) else buildUncached(task)
            building.remove(task)
            finished += task
        }

        private fun buildCached(task: CachedBuildTask<*>, dependencies: List<BuildTask>) {
            // The key covers only the dependencies that are built, so skipping one gives a
            // different entry.
            val key = task.fullCacheKey(dependencies)
            // REQUESTED forces only the tasks passed to make, never their dependencies.
            val rebuild = rerun == Rerun.ALL || (rerun == Rerun.REQUESTED && task in requested)
            // Set only if the cache calls the builder, which separates built tasks from cache
            // hits.
            var ran = false
            val entry = cache.get(key, rebuild, Consumer { dir ->
                ran = true
                task.startBuildingInto(dir)
                runReported(task, task.progressReportBase, task.downloadsFromNetwork) {
                    Shell.at(dir).trackProgressWith(task.progressTracker).use { task.build(it) }
                }
            })
            entries += entry
            // The result is loaded from the entry both after a build and on a hit.
            task.loadFromEntry(entry)
            if (ran) {
                built += task
            } else {
                Logger.info { "${task.taskDisplayName}: using the cached output." }
                progressTracker.accept(ProgressReport("${task.taskDisplayName} (cached)", 0, 1))
                fromCache += task
            }
        }

        private fun buildUncached(task: BuildTask) {
            runReported(task, null, false) {
                Shell.at(outputDir).trackProgressWith(progressTracker).use { task.build(it) }
            }
            built += task
        }

        private fun runReported(task: BuildTask, base: ProgressReport?, downloads: Boolean, block: () -> Unit) {
            val start = base ?: ProgressReport(task.taskDisplayName)
            progressTracker.accept(start)
            try {
                block()
            } catch (e: IOException) {
                // Only tasks that download turn an I/O failure into a user error; the cause is
                // kept.
                if (downloads) throw UserError("${task.taskDisplayName} failed to download what it needs: ${e.message}", e)
                throw e
            } finally {
                // Completion is reported even when the block fails. A report without ticks counts
                // as one finished tick.
                progressTracker.accept(if (start.maxTicks > 0) start.copy(completed = start.maxTicks) else start.copy(completed = 1))
            }
            Logger.info { "${task.taskDisplayName}: built." }
        }

        private fun copyOut(task: BuildTask): Copied? {
            val path = when (task) {
                is Gettable -> task.pathToGet
                is BuildTaskWithResult<*> -> task.result as? Path
                else -> null
            }?.toAbsolutePath()?.normalize() ?: return null
            val output = outputDir.toAbsolutePath().normalize()
            // A missing path, or one already under the output directory, copies nothing and is
            // left out of the result.
            if (!path.exists() || path.startsWith(output)) return null
            Shell.at(output).use { it.cp(path, output) }
            // A directory's contents go straight into the output, so its destination is the output
            // directory itself.
            val copied = Copied(task, path, if (path.isDirectory()) output else output.resolve(path.fileName.toString()))
            Logger.info { "Copied ${copied.from} to ${copied.to}" }
            return copied
        }
    }

    private companion object {
        /**
         * Membership is by identity, not equals.
         */
        fun <T> identitySet(items: Collection<T> = emptyList()): MutableSet<T> =
            Collections.newSetFromMap(IdentityHashMap<T, Boolean>()).apply { addAll(items) }
    }
}
