package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.mac.MacAppTask
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.factory.tasks.cached.DiskCacheable
import hydraulic.factory.tasks.std.ArchiveTask
import hydraulic.types.progress.Progress

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated
import io.avaje.inject.spi.GenericType

import java.lang.reflect.Type
import java.nio.file.Path

@Generated("io.avaje.inject.generator")
public object `UnnotarizedMacZipTask$DI` {

  @JvmField
  public val TYPE_BuildTaskWithResultPath: Type = object : GenericType<BuildTaskWithResult<Path>>() {}.type()

  @JvmStatic
  public fun build(builder: Builder) {
    if (builder.isAddBeanFor("unnotarized", *arrayOf<Type>(UnnotarizedMacZipTask::class.java, ArchiveTask::class.java, CachedBuildTask::class.java, MacZipTask::class.java, TYPE_BuildTaskWithResultPath, BuildTask::class.java, Summarizable::class.java, BuildTaskWithResult::class.java, Progress.Trackable::class.java, Gettable::class.java, DiskCacheable::class.java))) {
      builder.register(UnnotarizedMacZipTask(
          builder.get(ConveyorBuildContext::class.java, "!build") as ConveyorBuildContext,
          builder.get(MacAppTask::class.java, "!input") as MacAppTask,
          builder.get(AppConfig::class.java, "!appConfig") as AppConfig,
          builder.get(Machine::class.java, "!machine") as Machine))
    }
  }

}
