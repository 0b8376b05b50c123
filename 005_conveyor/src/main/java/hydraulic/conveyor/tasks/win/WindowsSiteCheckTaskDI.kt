package hydraulic.conveyor.tasks.win

import hydraulic.conveyor.app.WindowsMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.DownloadMetadataTask
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

@Generated("io.avaje.inject.generator")
public class `WindowsSiteCheckTask$DI` {
  public companion object {
    @JvmStatic
    public fun build(builder: Builder) {
      if (builder.isAddBeanFor(WindowsSiteCheckTask::class.java,BuildTask::class.java,Summarizable::class.java,WindowsMachineScope::class.java)) {
        builder.register(WindowsSiteCheckTask(builder[AppConfig::class.java, "!config"],builder[MSIXPackageIdentity::class.java, "!msixPackageIdentity"],builder[WindowsMSIXTask::class.java, "!windowsMSIXTask"],builder[DownloadMetadataTask::class.java, "!metadataTask"]))
      }
    }
  }
}
