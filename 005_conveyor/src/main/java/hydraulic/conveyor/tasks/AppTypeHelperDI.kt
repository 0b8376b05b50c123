package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.jvm.JDKInputsTask

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

/**
 * Generated DI config
 */
@Generated("io.avaje.inject.generator")
public object `AppTypeHelper$DI` {

  @JvmStatic
  public fun build(builder: Builder) {
    if (builder.isAddBeanFor(
          AppTypeHelper::class.java,
          MachineScope::class.java)) {
      builder.register(newAppTypeHelper(builder))
    }
  }

  private fun newAppTypeHelper(builder: Builder): AppTypeHelper {
    return AppTypeHelper(builder.get(AppConfig::class.java, "!config"), builder.get(JDKInputsTask::class.java, "!jdkInputsTask"))
  }
}
