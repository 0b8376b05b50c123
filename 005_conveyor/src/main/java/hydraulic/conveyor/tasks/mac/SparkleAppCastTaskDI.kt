package hydraulic.conveyor.tasks.mac

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MacMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.tasks.DownloadMetadataTask
import hydraulic.conveyor.tasks.NotarizedMacZipTask
import hydraulic.conveyor.tasks.UnnotarizedMacZipTask
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.factory.tasks.cached.DiskCacheable
import hydraulic.factory.tasks.cached.SummarizablePathTask
import hydraulic.types.progress.Progress

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated
import io.avaje.inject.spi.GenericType

import java.lang.reflect.Type
import java.nio.file.Path

@Generated("io.avaje.inject.generator")
open class `SparkleAppCastTask$DI` {
  companion object {
    @JvmField
    val TYPE_BuildTaskWithResultPath: Type = object : GenericType<BuildTaskWithResult<Path>>() {}.type()

    @JvmStatic
    fun build(builder: Builder) {
      if (builder.isAddBeanFor(SparkleAppCastTask::class.java, AbstractSparkleAppCastTask::class.java, CachedTreeTask::class.java, CachedBuildTask::class.java, SummarizablePathTask::class.java, Summarizable::class.java, TYPE_BuildTaskWithResultPath, BuildTask::class.java, BuildTaskWithResult::class.java, Progress.Trackable::class.java, Gettable::class.java, DiskCacheable::class.java, MacMachineScope::class.java)) {
        builder.register(SparkleAppCastTask(builder.get<ConveyorBuildContext>(ConveyorBuildContext::class.java, "!build"), builder.get<AppConfig>(AppConfig::class.java, "!appConfig"), builder.get<MacKeys>(MacKeys::class.java, "!keys"), builder.get<Machine>(Machine::class.java, "!machine"), builder.get<DownloadMetadataTask>(DownloadMetadataTask::class.java, "!metadataTask"), builder.getNullable<UnnotarizedMacZipTask>(UnnotarizedMacZipTask::class.java, "!unnotarized"), builder.getNullable<NotarizedMacZipTask>(NotarizedMacZipTask::class.java, "!notarized")))
      }
    }
  }
}
