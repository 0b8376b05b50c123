package hydraulic.conveyor.tasks.mac

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MacMachineScope
import hydraulic.conveyor.config.views.MacConfig
import hydraulic.conveyor.mac.MacKeys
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

/** Registers [NotarizedMacAppTask] with the dependency injection builder. */
@Generated("io.avaje.inject.generator")
object `NotarizedMacAppTask$DI` {

  @JvmField
  val TYPE_BuildTaskWithResultPath: Type = object : GenericType<BuildTaskWithResult<Path>>() {}.type()

  @JvmStatic
  fun build(builder: Builder) {
    if (!builder.isAddBeanFor(*arrayOf<Type>(NotarizedMacAppTask::class.java, CachedTreeTask::class.java, CachedBuildTask::class.java, SummarizablePathTask::class.java, Summarizable::class.java, TYPE_BuildTaskWithResultPath, BuildTask::class.java, BuildTaskWithResult::class.java, Progress.Trackable::class.java, Gettable::class.java, DiskCacheable::class.java, MacMachineScope::class.java))) return
    builder.register(NotarizedMacAppTask(
      builder.get(ConveyorBuildContext::class.java, "!build"),
      builder.get(UnnotarizedMacZipTask::class.java, "!unnotarizedMacZip"),
      builder.get(MacAppTask::class.java, "!macApp"),
      builder.get(MacConfig::class.java, "!macConfig"),
      builder.get(MacKeys::class.java, "!keys")))
  }
}
