/*
 * Archives the Windows app task's output by passing it to ArchiveTask with a name derived from the
 * config and machine.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.WindowsMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.win.WindowsAppTask
import hydraulic.factory.tasks.std.ArchiveTask

/**
 * Has no body; all behaviour comes from ArchiveTask.
 */
@WindowsMachineScope
class WindowsZipTask(
	build: ConveyorBuild,
	appConfig: AppConfig,
	input: WindowsAppTask,
	machine: Machine
) : ArchiveTask<WindowsAppTask>(
	build,
	input,
	zipName(appConfig, machine),
	mapCompressionLevelToShell(appConfig.compressionLevel)
)
