package hydraulic.conveyor.tasks.win

import dev.hydraulic.types.machines.CPUArchitecture
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.WindowsMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.tasks.DownloadMetadataTask
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.conveyor.win.WindowsKeys
import hydraulic.conveyor.win.WindowsSigner
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

@Generated("io.avaje.inject.generator")
object `WindowsMSIXTask$DI` {
  @JvmStatic
  fun build(builder: Builder) {
    if (builder.isAddBeanFor(WindowsMSIXTask::class.java, CachedTreeTask::class.java, CachedBuildTask::class.java, CanRequireSigningKey::class.java,
        BuildTaskWithResult::class.java, BuildTask::class.java, Summarizable::class.java, Gettable::class.java, WindowsMachineScope::class.java)) {
      builder.register(WindowsMSIXTask(
        builder.get(ConveyorBuild::class.java, "!build"),
        builder.get(AppConfig::class.java, "!appConfig"),
        builder.get(WindowsConfig::class.java, "!windowsConfig"),
        builder.get(WindowsAppTask::class.java, "!windowsApp"),
        builder.get(WindowsIconTask::class.java, "!windowsIcon"),
        builder.get(CPUArchitecture::class.java, "!cpu"),
        builder.get(WindowsKeys::class.java, "!keys"),
        builder.get(MSIXPackageIdentity::class.java, "!msixPackageIdentity"),
        builder.get(DownloadMetadataTask::class.java, "!metadataTask"),
        builder.get(WindowsSigner::class.java, "!signer"),
      ))
    }
  }
}
