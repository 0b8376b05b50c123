package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MacMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.mac.NotarizedMacAppTask
import hydraulic.factory.tasks.std.ArchiveTask

/**
 * The zip of the notarized app, with its ticket stapled; unavailable whenever notarization is, so
 * PackageTask and the appcast fall back to the unnotarized zip.
 */
@MacMachineScope
class NotarizedMacZipTask(
    build: ConveyorBuild,
    input: NotarizedMacAppTask,
    override val appConfig: AppConfig,
    override val machine: Machine
) : ArchiveTask<NotarizedMacAppTask>(
    build, input, zipName(appConfig, machine),
    mapCompressionLevelToShell(appConfig.compressionLevel)
), MacZipTask
