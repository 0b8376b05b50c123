/*
 * Picks the platform-specific app task for the host machine and reports that task's output path as
 * its own result; its own build step does nothing. selectedDependency is looked up again on every
 * read, by host OS, through conveyorBuild.objectForMachine. The same lookup drives the dependency
 * list, the unavailability check and the result. A null lookup means app.machines leaves out this
 * host, so the task declares itself unavailable.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems

import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.tasks.linux.LinuxAppTask
import hydraulic.conveyor.tasks.mac.MacAppTask
import hydraulic.conveyor.tasks.win.WindowsAppTask
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.shell.Shell
import hydraulic.utils.grabbag.unreachable

import java.nio.file.Path
import java.util.ResourceBundle

@BaseScope
class AppTask(private val conveyorBuild: ConveyorBuild) : BuildTaskWithResult<Path> {
    private val machine = Machine.current()

    override fun description(translations: ResourceBundle?): String {
        return "Unpackaged app for $machine"
    }

    /**
     * Linux, macOS and Windows each map to their own task class; any other OS goes to unreachable
     * with the OS name.
     */
    val selectedDependency: CachedBuildTask<ExecutableProgramDirectory<out ExecutableProgramDirectory.EntryPoint>>?
        get() = when (machine.os) {
            OperatingSystems.Linux -> conveyorBuild.objectForMachine(machine, LinuxAppTask::class)
            OperatingSystems.macOS -> conveyorBuild.objectForMachine(machine, MacAppTask::class)
            OperatingSystems.Windows -> conveyorBuild.objectForMachine(machine, WindowsAppTask::class) as CachedBuildTask<ExecutableProgramDirectory<out ExecutableProgramDirectory.EntryPoint>>
            else -> unreachable("Unsupported OS: ${machine.os}")
        }

    /**
     * Adds the chosen platform task to the inherited dependencies, so its output exists when
     * result is read.
     */
    override fun getTaskDependencies(): TaskDependencies =
        super.getTaskDependencies().plus(selectedDependency)

    override val taskUnavailability: BuildTask.Unavailable?
        get() {
            if (selectedDependency == null)
                return BuildTask.Unavailable("The app.machines key excludes your current host ($machine).")
            else
                return null
        }

    /**
     * Intentionally empty, because the selected platform task does all the work.
     */
    override fun build(shell: Shell) {
    }

    override val result: Path
        get() {
            // Casts the selected task to Gettable and returns its pathToGet, so the lookup must
            // have found a task.
            return (selectedDependency as Gettable).pathToGet
        }
}
