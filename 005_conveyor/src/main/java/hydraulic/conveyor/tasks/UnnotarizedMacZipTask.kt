/*
 * Zips the output of the Mac app task without notarization, naming the archive from the app config
 * and machine and compressing it at the configured level.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MacMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.mac.MacAppTask
import hydraulic.factory.tasks.std.ArchiveTask

/**
 * PackageTask uses this task when the notarized zip task reports a non-null taskUnavailability.
 */
@MacMachineScope
class UnnotarizedMacZipTask(
    build: ConveyorBuild,
    input: MacAppTask,
    override val appConfig: AppConfig,
    override val machine: Machine
) : ArchiveTask<MacAppTask>(
    build, input, zipName(appConfig, machine),
    mapCompressionLevelToShell(appConfig.compressionLevel)
), MacZipTask
