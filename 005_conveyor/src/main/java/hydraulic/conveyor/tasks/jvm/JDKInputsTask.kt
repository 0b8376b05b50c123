package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.inputsFor
import hydraulic.conveyor.tasks.ConveyorLayoutTreeTask
import hydraulic.factory.jvm.JDK
import hydraulic.factory.tasks.BuildTask
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.streams.asSequence

/**
 * Lays out the JDK the app runs on for [machine]: the inputs of the `app.jvm` section, that is
 * `app.jvm.inputs`, `app.jvm.<os>.inputs` and `app.jvm.<os>.<cpu>.inputs` (a JDK archive or
 * directory). None are set by default, so an app without them isn't a JVM app and this task is
 * disabled.
 */
@MachineScope
class JDKInputsTask(build: ConveyorBuild, val machine: Machine, appConfig: AppConfig) : ConveyorLayoutTreeTask(build, 1) {
    /**
     * With no inputs configured, the list is empty and the task is disabled.
     */
    private val definitions = appConfig.outerConfig.getConfig("app.jvm").let { inputsFor(it, machine, it.origin()) } ?: emptyList()

    override val taskUnavailability: BuildTask.Unavailable?
        get() = if (definitions.isNotEmpty()) null else BuildTask.DisabledByConfiguration("app.jvm.inputs",
            "No JDK is configured for $machine: set app.jvm.inputs, app.jvm.${machine.os.identifier}.inputs or app.jvm.${machine.os.identifier}.${machine.cpu.identifier}.inputs.")

    override fun calculateImports() = importFromInputDefinitions(definitions)

    /**
     * The JDK in the imported tree: the highest directory holding a JDK's `release` file, such as
     * the root, `jdk-17/` or `jdk-17/Contents/Home/` of an archive. Null if there is none.
     */
    val detectedJDK: JDK?
        get() {
            val tree = result
            // The cached answer is reused only for the same tree path, and a null answer is cached
            // too.
            detected?.let { (path, jdk) -> if (path == tree) return jdk }
            // A depth of 4 reaches jdk-17/Contents/Home/release, which is 4 names below the tree.
            // The fewest names wins, so a nested JDK's release file loses to the top one.
            return Files.walk(tree, 4).use { paths ->
                paths.asSequence().filter { it.name == "release" && it.isRegularFile() }.minByOrNull { it.nameCount }?.let { JDK(it.parent) }
            }.also { detected = tree to it }
        }

    /** The [detectedJDK] and the tree it was found in, so it's looked for again only in a different tree. */
    private var detected: Pair<Path, JDK?>? = null
}
