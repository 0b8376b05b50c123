package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.LinuxMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.LinuxConfig
import hydraulic.conveyor.linux.LinuxKeys
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.RenderedIconsTask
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
object `LinuxTarballContentsTask$DI` {
  @JvmField
  val TYPE_BuildTaskWithResultPath: Type = object : GenericType<BuildTaskWithResult<Path>>() {}.type()

  @JvmStatic
  fun build(builder: Builder) {
    if (builder.isAddBeanFor(
        LinuxTarballContentsTask::class.java,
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
        LinuxMachineScope::class.java,
      )
    ) {
      builder.register(
        LinuxTarballContentsTask(
          builder.get(ConveyorBuild::class.java, "!build"),
          builder.get(AppConfig::class.java, "!appConfig"),
          builder.get(LinuxConfig::class.java, "!linux"),
          builder.get(LinuxAppTask::class.java, "!app"),
          builder.get(BaseConfiguredInputsTask::class.java, "!baseInputs"),
          builder.get(Machine::class.java, "!machine"),
          builder.get(LinuxKeys::class.java, "!keys"),
          builder.get(RenderedIconsTask::class.java, "!icons"),
        )
      )
    }
  }
}
