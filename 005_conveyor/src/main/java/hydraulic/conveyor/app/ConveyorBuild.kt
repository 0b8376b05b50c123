package hydraulic.conveyor.app

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.diskcache.DiskCache
import hydraulic.factory.builds.Build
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
