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
import kotlin.io.path.absolute
import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlin.reflect.KClass

/** The app config that [conf] (written to dir/conveyor.conf) gives, over the built-in defaults. */
fun appConfig(dir: Path, conf: String): AppConfig {
    val file = (dir / "conveyor.conf").apply { writeText(conf) }
    val user = ConfigFactory.parseFile(file.toFile())
    val builtIn = ConfigFactory.parseResources(Conveyor::class.java, "defaults.conf")
    return AppConfig(AppConfigAssembler(user.origin(), 9).assemble(user, builtIn))
}

/** A build of [config] in [dir] with its own cache, for no machine, of the tasks [tasks] makes. */
fun siteBuild(dir: Path, config: AppConfig, tasks: (ConveyorBuildContext) -> List<BuildTask>): ConveyorBuildContext {
    val cache = LocalDiskCache(dir / "cache", LocalDiskCache.Configuration(1L shl 30, 0)).open()
    return ConveyorBuildContext(config, dir, dir / "output", cache, Build.Rerun.NONE, IgnoreProgress) { build ->
        object : BuildObjects {
            val made by lazy { tasks(build) }
            override fun tasks() = made
            override fun <T : Any> forMachine(machine: Machine, type: KClass<T>): T? = null
        }
    }
}

/** A stand-in server from the repository's stubs/ folder, keeping its files in [dir], on the port it printed. */
class StubServer(script: String, dir: Path, vararg options: String) : AutoCloseable {
    private val process: Process = run {
        val stubs = generateSequence(Path.of("").absolute()) { it.parent }.map { it / "stubs" }.first { (it / script).exists() }
        ProcessBuilder("python3", "-B", (stubs / script).toString(), dir.toString(), *options)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
    }
    val port: Int = process.inputStream.bufferedReader().readLine()?.removePrefix("port ")?.toInt() ?: error("$script didn't start")

    override fun close() = process.destroy()
}

/** Makes [tasks], then closes the build's cache. */
fun ConveyorBuildContext.makeAndClose(vararg tasks: BuildTask): Build.MakeResult = try {
    make(tasks.toList())
} finally {
    cache.close()
}
