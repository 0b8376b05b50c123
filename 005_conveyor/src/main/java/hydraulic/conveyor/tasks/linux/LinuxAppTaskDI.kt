package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.LinuxMachine
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.LinuxMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.ExecutableProgramDirectoryTask
import hydraulic.conveyor.tasks.electron.ElectronTask
import hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.factory.tasks.cached.DiskCacheable
import hydraulic.types.progress.Progress
import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

@Generated("io.avaje.inject.generator")
object `LinuxAppTask$DI` {
  @JvmStatic
  fun build(builder: Builder) {
    if (builder.isAddBeanFor(
        LinuxAppTask::class.java,
        ExecutableProgramDirectoryTask::class.java,
        CachedBuildTask::class.java,
        BuildTaskWithResult::class.java,
        BuildTask::class.java,
        Summarizable::class.java,
        Progress.Trackable::class.java,
        Gettable::class.java,
        DiskCacheable::class.java,
        LinuxMachineScope::class.java,
      )
    ) {
      builder.register(
        LinuxAppTask(
          builder.get(ConveyorBuildContext::class.java, "!build"),
          builder.get(AppConfig::class.java, "!appConfig"),
          builder.get(LinuxMachine::class.java, "!machine"),
          builder.get(BaseConfiguredInputsTask::class.java, "!baseConfiguredInputs"),
          builder.get(JVMAppTaskHelper::class.java, "!jvmHelper"),
          builder.get(ElectronTask::class.java, "!electron"),
        )
      )
    }
  }
}
