package hydraulic.conveyor.tasks.mac

import dev.hydraulic.types.machines.CPUArchitecture

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.AppTypeHelper
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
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
open class `SigningInfoPlistTask$DI` {
  companion object {
    @JvmStatic
    fun build(builder: Builder) {
      if (builder.isAddBeanFor(SigningInfoPlistTask::class.java, CachedBuildTask::class.java, BuildTaskWithResult::class.java, BuildTask::class.java, Summarizable::class.java, Progress.Trackable::class.java, Gettable::class.java, DiskCacheable::class.java, MachineScope::class.java)) {
        builder.register(SigningInfoPlistTask(builder.get<ConveyorBuild>(ConveyorBuild::class.java, "!build"), builder.get<AppConfig>(AppConfig::class.java, "!appConfig"), builder.get<AppTypeHelper>(AppTypeHelper::class.java, "!appTypeHelper"), builder.get<BaseConfiguredInputsTask>(BaseConfiguredInputsTask::class.java, "!baseConfiguredInputs"), builder.get<CPUArchitecture>(CPUArchitecture::class.java, "!cpu")))
      }
    }
  }
}
