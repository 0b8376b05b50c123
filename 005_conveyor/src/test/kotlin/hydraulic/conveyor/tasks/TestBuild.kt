package hydraulic.conveyor.tasks

import com.typesafe.config.ConfigFactory
import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.BuildObjects
import hydraulic.conveyor.app.Conveyor
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.AppConfigAssembler
import hydraulic.diskcache.LocalDiskCache
import hydraulic.factory.builds.Build
import hydraulic.factory.tasks.BuildTask
import hydraulic.progress.IgnoreProgress
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.reflect.KClass

/**
 * A build of the config [conf], written to conveyor.conf in [dir] and assembled over the built-in
 * defaults as the program does, whose tasks are made by hand instead of by the DI scopes.
 */
class TestBuild(dir: Path, conf: String) : AutoCloseable {
    /**
     * The cache sits inside [dir], so each test gets its own; 1L shl 30 is 1,073,741,824 bytes (1
     * GiB).
     */
    private val cache = LocalDiskCache(dir.resolve("cache"), LocalDiskCache.Configuration(1L shl 30, 0)).open()

    /**
     * The text is written before parseFile reads it, and the user's settings are assembled over
     * Conveyor's defaults.conf resource.
     */
    val config: AppConfig = dir.resolve("conveyor.conf").let { file ->
        file.writeText(conf)
        val user = ConfigFactory.parseFile(file.toFile())
        AppConfig(AppConfigAssembler(user.origin(), 9).assemble(user, ConfigFactory.parseResources(Conveyor::class.java, "defaults.conf")))
    }

    /**
     * These build objects list no tasks and find no per-machine object, so tests construct the
     * tasks they make themselves.
     */
    val build = ConveyorBuildContext(config, dir, dir.resolve("out"), cache, Build.Rerun.NONE, IgnoreProgress) {
        object : BuildObjects {
            override fun tasks(): Collection<BuildTask> = emptyList()
            override fun <T : Any> forMachine(machine: Machine, type: KClass<T>): T? = null
        }
    }

    /** Builds [task] and what it depends on. */
    fun <T : BuildTask> make(task: T): T = task.also { build.make(listOf(it)) }

    /**
     * Callers wrap the build in use, so the cache is closed even when an assertion fails.
     */
    override fun close() = cache.close()
}
