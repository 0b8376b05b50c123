/*
 * Implements the `make` subcommand. It turns --rerun into a Build.Rerun mode, loads the parent's
 * config and opens the disk cache. It then creates a ConveyorBuildContext whose objects come from
 * DIScopes and makes the tasks matching the name. Finally it prints which results came from the
 * cache and where outputs were copied. Config parse errors are rethrown as user errors, and a
 * normal finish returns 0.
 */
package hydraulic.conveyor.app

import hydraulic.app.impl.getGlobalTracker
import hydraulic.app.printables.PrintUtils.printInfo
import hydraulic.diskcache.LocalDiskCache
import hydraulic.factory.builds.Build
import hydraulic.utils.error.UserError
import java.nio.file.Path
import java.util.concurrent.Callable
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters
import picocli.CommandLine.ParentCommand

@Command(
    name = "make",
    description = ["Builds a task, such as site, and the tasks it needs, and copies its output to the output directory."],
    mixinStandardHelpOptions = true
)
class MakeCommand : Callable<Int> {
    @ParentCommand
    lateinit var parent: Conveyor

    /**
     * Absent, the value stays null; bare --rerun takes fallbackValue "requested"; --rerun=all
     * gives "all".
     */
    @Option(
        names = ["--rerun"], arity = "0..1", fallbackValue = "requested", paramLabel = "all",
        description = ["Build the task again even if its output is cached; with =all, every task it needs too."]
    )
    var rerun: String? = null

    @Option(names = ["--output-dir"], paramLabel = "DIR", description = ["Where the task's output goes (default: output)."])
    var outputDir: Path = Path.of("output")

    @Parameters(index = "0", paramLabel = "TASK", description = ["The task to build, e.g. site, app, linux-tarball or rendered-icons/linux."])
    lateinit var task: String

    override fun call(): Int = Conveyor.reportingUserErrors {
        val rerunMode = when (rerun) {
            null -> Build.Rerun.NONE
            "requested" -> Build.Rerun.REQUESTED
            "all" -> Build.Rerun.ALL
            else -> throw UserError("--rerun takes no value or 'all', not '$rerun'.")
        }
        val config = parent.config
        // Passes --cache-limit (10 shl 30 bytes by default) and a minFreeDiskSpace of 1 shl 30 =
        // 1,073,741,824 bytes.
        val cache = LocalDiskCache(parent.cacheDir.toAbsolutePath(), LocalDiskCache.Configuration(parent.cacheLimit, minFreeDiskSpace = 1L shl 30))
        // use closes what open returns when the block ends, including when make throws.
        cache.open(parent.shutdownTimeout).use {
            // The origin directory is the config file's folder; ::DIScopes is the factory that
            // builds and registers the task objects.
            val build = ConveyorBuildContext(config, parent.configFile.toAbsolutePath().parent, outputDir.toAbsolutePath(), cache, rerunMode, getGlobalTracker(), ::DIScopes)
            parent.build = build
            // A name can match several tasks, for example one per machine; all of them are made
            // together.
            val tasks = build.tasksByName(task)
            // With no such task this throws, naming the tasks there are.
            if (tasks.isEmpty()) build.taskByName(task)
            val result = build.make(tasks)
            for (t in result.fromCache) printInfo("${t.taskDisplayName}: used the cached result.")
            for (copied in result.copied) printInfo("${copied.task.taskDisplayName}: ${copied.to}")
        }
        0
    }
}
