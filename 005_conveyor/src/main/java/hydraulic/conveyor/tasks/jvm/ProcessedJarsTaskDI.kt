package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.tasks.mac.SigningInfoPlistTask
import hydraulic.conveyor.win.WindowsSigner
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
public object `ProcessedJarsTask$DI` {
  @JvmStatic
  public fun build(builder: Builder) {
    if (builder.isAddBeanFor(ProcessedJarsTask::class.java, CachedBuildTask::class.java, CanRequireSigningKey::class.java, BuildTask::class.java, BuildTaskWithResult::class.java, Summarizable::class.java, Progress.Trackable::class.java, Gettable::class.java, DiskCacheable::class.java, MachineScope::class.java)) {
      builder.register(hydraulic.conveyor.tasks.jvm.ProcessedJarsTask(builder.get(ConveyorBuild::class.java, "!build"), builder.get(BaseConfiguredInputsTask::class.java, "!baseInputs"), builder.get(JDKInputsTask::class.java, "!jdkInputsTask"), builder.get(LinkerJDKTask::class.java, "!linkerJDK"), builder.get(AppConfig::class.java, "!appConfig"), builder.get(MacKeys::class.java, "!macKeys"), builder.get(SigningInfoPlistTask::class.java, "!signingInfoPlistTask"), builder.get(WindowsSigner::class.java, "!windowsSigner"), builder.get(Machine::class.java, "!machine")))
    }
  }

}
