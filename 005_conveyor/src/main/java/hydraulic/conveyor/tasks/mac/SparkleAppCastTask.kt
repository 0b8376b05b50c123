package hydraulic.conveyor.tasks.mac

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MacMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.tasks.DownloadMetadataTask
import hydraulic.conveyor.tasks.NotarizedMacZipTask
import hydraulic.conveyor.tasks.UnnotarizedMacZipTask

/**
 * This task produces an appcast-<cpu>.rss file to be used with Sparkle, next to a copy of the update ZIP
 * and the deltas to it from the versions the site's metadata lists.
 */
@MacMachineScope
class SparkleAppCastTask(
    build: ConveyorBuildContext,
    appConfig: AppConfig,
    keys: MacKeys,
    machine: Machine,
    metadataTask: DownloadMetadataTask,
    unnotarized: UnnotarizedMacZipTask?,
    notarized: NotarizedMacZipTask?
) : AbstractSparkleAppCastTask(build, appConfig, keys, machine, metadataTask, null, unnotarized, notarized, appConfig.site, appConfig.site)
