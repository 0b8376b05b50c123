package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.config.AbstractLayoutTreeTask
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

/**
 * Generated DI config
 */
@Generated("io.avaje.inject.generator")
public object `BaseConfiguredInputsTask$DI` {
  @JvmField
  public val TYPE_BuildTaskWithResultPath: Type = object : GenericType<BuildTaskWithResult<Path>>() {}.type()

  @JvmStatic
  public fun build(builder: Builder) {
    if (builder.isAddBeanFor(
          BaseConfiguredInputsTask::class.java,
          ConveyorLayoutTreeTask::class.java,
          AbstractLayoutTreeTask::class.java,
          CachedTreeTask::class.java,
          CachedBuildTask::class.java,
          SummarizablePathTask::class.java,
          Summarizable::class.java,
          TYPE_BuildTaskWithResultPath,
          BuildTask::class.java,
          BuildTaskWithResult::class.java,
          Progress.Trackable::class.java,
          Gettable::class.java,
          DiskCacheable::class.java,
          MachineScope::class.java)) {
      builder.register(newBaseConfiguredInputsTask(builder))
    }
  }

  private fun newBaseConfiguredInputsTask(builder: Builder): BaseConfiguredInputsTask {
    return BaseConfiguredInputsTask(builder.get(ConveyorBuild::class.java, "!build"), builder.get(AppConfig::class.java, "!appConfig"),
        builder.get(Machine::class.java, "!machine"))
  }
}
