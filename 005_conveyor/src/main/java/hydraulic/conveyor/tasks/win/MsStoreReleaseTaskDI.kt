package hydraulic.conveyor.tasks.win

import hydraulic.conveyor.app.WindowsMachineScope
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.factory.tasks.BuildTask
import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

@Generated("io.avaje.inject.generator")
object `MsStoreReleaseTask$DI` {
  @JvmStatic
  fun build(builder: Builder) {
    if (builder.isAddBeanFor(MsStoreReleaseTask::class.java, BuildTask::class.java, WindowsMachineScope::class.java)) {
      builder.register(MsStoreReleaseTask(builder.get(WindowsConfig::class.java, "!windowsConfig"),
        builder.get(WindowsMSIXTask::class.java, "!msix"), builder.get(MSIXPackageIdentity::class.java, "!identity")))
    }
  }
}
