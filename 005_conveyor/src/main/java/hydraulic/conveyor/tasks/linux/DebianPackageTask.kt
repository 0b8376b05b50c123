/*
 * Declares the desktop .deb packaging task. It passes every input straight to
 * AbstractDebianPackageTask, including the remote site check and rendered icons tasks, and marks
 * itself CanRequireSigningKey.
 */
package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.LinuxMachine
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.LinuxMachineScope
import hydraulic.conveyor.linux.LinuxPackageContentsBuilder
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.tasks.RemoteSiteCheckTask
import hydraulic.conveyor.tasks.RenderedIconsTask

/**
 * Unlike the server variant, it supplies non-null check and icon tasks and keeps the base
 * getVersion.
 */
@LinuxMachineScope
class DebianPackageTask(
    build: ConveyorBuild,
    linuxAppTask: LinuxAppTask,
    machine: LinuxMachine,
    config: LinuxPackageContentsBuilder.ConfigAccess,
    remoteSiteCheckTask: RemoteSiteCheckTask,
    renderedIconsTask: RenderedIconsTask,
    rootInputsTask: LinuxPackageRootInputsTask
) : AbstractDebianPackageTask(build, linuxAppTask, machine, config, remoteSiteCheckTask, renderedIconsTask, rootInputsTask), CanRequireSigningKey
