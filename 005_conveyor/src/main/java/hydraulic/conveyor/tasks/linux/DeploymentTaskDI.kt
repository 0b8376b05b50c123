package hydraulic.conveyor.tasks.linux

import hydraulic.conveyor.app.LinuxMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.tasks.BuildTask
import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

@Generated("io.avaje.inject.generator")
object `DeploymentTask$DI` {
  @JvmStatic
  fun build(builder: Builder) {
    if (builder.isAddBeanFor(
        DeploymentTask::class.java,
        BuildTask::class.java,
        LinuxMachineScope::class.java,
      )
    ) {
      builder.register(
        DeploymentTask(
          builder.get(AppConfig::class.java, "!appConfig"),
          builder.get(DebianServerPackageTask::class.java, "!serverPackageTask"),
        )
      )
    }
  }
}
