package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.LinuxMachine
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.LinuxMachineScope
import hydraulic.conveyor.linux.LinuxPackageContentsBuilder

/**
 * Server variant of the .deb, which runs the app as a systemd service, with no remote site check
 * and no rendered icons; both are passed to the base class as null.
 */
@LinuxMachineScope
class DebianServerPackageTask(
    build: ConveyorBuild,
    linuxAppTask: LinuxAppTask,
    machine: LinuxMachine,
    config: LinuxPackageContentsBuilder.ConfigAccess,
    rootInputsTask: LinuxPackageRootInputsTask,
) : AbstractDebianPackageTask(build, linuxAppTask, machine, config, null, null, rootInputsTask)
{
    override val isServer get() = true

    /**
     * Adds one to the base version so a change in this task's output differs from the desktop
     * package's versioning.
     */
    override fun getVersion(): Int {
        return super.getVersion() + 1
    }
}
