package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

@Generated("io.avaje.inject.generator")
object `JVMAppTaskHelper$DI` {
  @JvmStatic
  fun build(builder: Builder) {
    if (builder.isAddBeanFor(JVMAppTaskHelper::class.java, MachineScope::class.java)) {
      builder.register(JVMAppTaskHelper(builder.get(ConveyorBuild::class.java, "!build"), builder.get(Machine::class.java, "!machine"), builder.get(AppConfig::class.java, "!appConfig"), builder.get(BaseConfiguredInputsTask::class.java, "!baseInputs"), builder.get(JVMTask::class.java, "!jvm"), builder.get(ProcessedJarsTask::class.java, "!processedJars"), builder.get(JDKInputsTask::class.java, "!jdkInputs")))
    }
  }
}
