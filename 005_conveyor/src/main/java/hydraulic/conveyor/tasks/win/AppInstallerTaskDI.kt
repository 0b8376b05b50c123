package hydraulic.conveyor.tasks.win

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.WindowsMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.conveyor.win.WindowsKeys
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

@Generated("io.avaje.inject.generator")
object `AppInstallerTask$DI` {
  @JvmStatic
  fun build(builder: Builder) {
    if (builder.isAddBeanFor(AppInstallerTask::class.java, CachedTreeTask::class.java, CachedBuildTask::class.java, BuildTaskWithResult::class.java,
        BuildTask::class.java, Summarizable::class.java, Gettable::class.java, WindowsMachineScope::class.java)) {
      builder.register(AppInstallerTask(
        builder.get(ConveyorBuild::class.java, "!build"),
        builder.get(AppConfig::class.java, "!appConfig"),
        builder.get(WindowsConfig::class.java, "!windowsConfig"),
        builder.get(WindowsKeys::class.java, "!keys"),
        builder.get(WindowsMSIXTask::class.java, "!msix"),
        builder.get(MSIXPackageIdentity::class.java, "!msixPackageIdentity"),
      ))
    }
  }
}
