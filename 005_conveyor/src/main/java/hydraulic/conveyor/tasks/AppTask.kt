package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.tasks.linux.LinuxAppTask
import hydraulic.conveyor.tasks.mac.MacAppTask
import hydraulic.conveyor.tasks.win.WindowsAppTask
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.shell.Shell
import hydraulic.utils.grabbag.unreachable

import java.nio.file.Path
import java.util.ResourceBundle

/**
 * Provides the unpackaged app for this machine by delegating to the task for its operating system.
 */

@MachineScope
class AppTask(
    val machine: Machine, private val conveyorBuild: ConveyorBuild
) : BuildTaskWithResult<Path> {


    override fun description(translations: ResourceBundle?): String = "Unpackaged app for $machine"

    private val linux: LinuxAppTask
        get() = conveyorBuild.objectForMachine(machine, LinuxAppTask::class)!!
    private val mac: MacAppTask
        get() = conveyorBuild.objectForMachine(machine, MacAppTask::class)!!
    private val windows: WindowsAppTask
        get() = conveyorBuild.objectForMachine(machine, WindowsAppTask::class)!!

    /**
     * The Windows task's type does not match the shared result type directly, so it is cast
     * unchecked; Linux and macOS tasks need no cast.
     */
    @Suppress("UNCHECKED_CAST")
    val selectedDependency: CachedBuildTask<ExecutableProgramDirectory<out ExecutableProgramDirectory.EntryPoint>>
        get() = when (machine.os) {
            OperatingSystems.Linux -> linux
            OperatingSystems.macOS -> mac
            OperatingSystems.Windows -> windows as CachedBuildTask<ExecutableProgramDirectory<out ExecutableProgramDirectory.EntryPoint>>
            else -> unreachable("Unsupported OS: ${machine.os}")
        }


    /**
     * Only the task for this machine's OS is added as a dependency, so other platforms' apps are
     * not built.
     */
    override val taskDependencies: TaskDependencies
        get() = super.taskDependencies.plus(selectedDependency)


    /**
     * The path comes from the selected OS task; this task produces nothing itself.
     */
    override val result: Path
        get() = (selectedDependency as Gettable).pathToGet

    override fun build(shell: Shell) {
        // see dependencies
    }
}
