package hydraulic.conveyor.app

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

    @Option(
        names = ["--rerun"], arity = "0..1", fallbackValue = "requested", paramLabel = "all",
        description = ["Build the task again even if its output is cached; with =all, every task it needs too."]
    )
    var rerun: String? = null

    @Option(names = ["--output-dir"], paramLabel = "DIR", description = ["Where the task's output goes (default: output)."])
    var outputDir: Path = Path.of("output")

    @Parameters(index = "0", paramLabel = "TASK", description = ["The task to build, e.g. site, app, linux-tarball or rendered-icons/linux."])
    lateinit var task: String

    override fun call(): Int {
        parent.make(task, outputDir, rerun)
        return 0
    }
}
