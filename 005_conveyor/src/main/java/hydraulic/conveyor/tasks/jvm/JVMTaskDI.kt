package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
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
object `JVMTask$DI` {
  @JvmStatic
  fun build(builder: Builder) {
    if (builder.isAddBeanFor(JVMTask::class.java, CachedBuildTask::class.java, BuildTaskWithResult::class.java, BuildTask::class.java, Summarizable::class.java, Progress.Trackable::class.java, Gettable::class.java, DiskCacheable::class.java, MachineScope::class.java)) {
      builder.register(JVMTask(builder.get(ConveyorBuild::class.java, "!build"), builder.get(AppConfig::class.java, "!appConfig"), builder.get(LinkerJDKTask::class.java, "!linkerJDK"), builder.get(JDKInputsTask::class.java, "!jdkInputs"), builder.get(Machine::class.java, "!machine"), builder.get(ProcessedJarsTask::class.java, "!processedJarsTask")))
    }
  }
}
