package hydraulic.conveyor.app

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.diskcache.DiskCache
import hydraulic.factory.builds.Build
import hydraulic.factory.tasks.BuildTask
import hydraulic.types.progress.Progress
import java.nio.file.Path
import kotlin.reflect.KClass

/**
 * A build of the app [appConfig] describes, whose config file is in [originDirectory]: the tasks
 * for every machine in `app.machines`, the site and the keys.
 */
abstract class ConveyorBuild(
    val appConfig: AppConfig,
    val originDirectory: Path,
    outputDir: Path,
    cache: DiskCache,
    rerun: Rerun,
    progressTracker: Progress.Consumer,
) : Build(outputDir, cache, rerun, progressTracker) {
    /** The object of [type] made for [machine], or null when the build isn't for that machine. */
    abstract fun <T : Any> objectForMachine(machine: Machine, type: KClass<T>): T?
}

/** Where a build's tasks, and the objects they need, are made. */
interface BuildObjects {
    /** Every task instance of the build. */
    fun tasks(): Collection<BuildTask>

    /** The object of [type] made for [machine], or null when the build isn't for that machine. */
    fun <T : Any> forMachine(machine: Machine, type: KClass<T>): T?
}

/**
 * The build the tasks are given: its objects are made by [makeObjects], handed the build itself.
 * They register themselves in [objects] as they are made, so objects made later (the site's tasks)
 * can look up those made before (the machines' tasks).
 */
class ConveyorBuildContext(
    appConfig: AppConfig,
    originDirectory: Path,
    outputDir: Path,
    cache: DiskCache,
    rerun: Rerun,
    progressTracker: Progress.Consumer,
    makeObjects: (ConveyorBuildContext) -> BuildObjects,
) : ConveyorBuild(appConfig, originDirectory, outputDir, cache, rerun, progressTracker) {
    /**
     * Null until makeObjects sets it. DIScopes sets it during its own construction, so the site's
     * tasks can look up machine objects before makeObjects returns.
     */
    internal var objects: BuildObjects? = null

    init {
        // This sets it again, to the same finished object.
        objects = makeObjects(this)
    }

    /**
     * The !! throws when this is called before the objects are set.
     */
    override fun allTasks(): Collection<BuildTask> = objects!!.tasks()

    override fun <T : Any> objectForMachine(machine: Machine, type: KClass<T>): T? = objects!!.forMachine(machine, type)
}
