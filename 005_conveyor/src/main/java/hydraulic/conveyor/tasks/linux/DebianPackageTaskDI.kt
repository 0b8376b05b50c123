package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.LinuxMachine
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.LinuxMachineScope
import hydraulic.conveyor.linux.LinuxPackageContentsBuilder
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.tasks.RemoteSiteCheckTask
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
object `DebianPackageTask$DI` {
  @JvmField
  val TYPE_BuildTaskWithResultPath: Type = object : GenericType<BuildTaskWithResult<Path>>() {}.type()

  @JvmStatic
  fun build(builder: Builder) {
    if (builder.isAddBeanFor(
        DebianPackageTask::class.java,
        AbstractDebianPackageTask::class.java,
        CanRequireSigningKey::class.java,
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
        DebianPackageTask(
          builder.get(ConveyorBuild::class.java, "!build"),
          builder.get(LinuxAppTask::class.java, "!linuxAppTask"),
          builder.get(LinuxMachine::class.java, "!machine"),
          builder.get(LinuxPackageContentsBuilder.ConfigAccess::class.java, "!config"),
          builder.get(RemoteSiteCheckTask::class.java, "!remoteSiteCheckTask"),
          builder.get(RenderedIconsTask::class.java, "!renderedIconsTask"),
          builder.get(LinuxPackageRootInputsTask::class.java, "!rootInputsTask"),
        )
      )
    }
  }
}
