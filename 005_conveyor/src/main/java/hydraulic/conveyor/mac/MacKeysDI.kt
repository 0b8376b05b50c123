package hydraulic.conveyor.mac

import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.config.views.AppConfig

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

import java.lang.reflect.Type

/**
 * GENERATED CLASS - Do not edit.
 *
 * Registers a MacKeys bean when the builder asks for one.
 */
@Generated("io.avaje.inject.generator")
object `MacKeys$DI` {

  @JvmStatic
  fun build(builder: Builder) {
    if (builder.isAddBeanFor(*arrayOf<Type>(MacKeys::class.java, BaseScope::class.java))) {
      builder.register(MacKeys(builder.get(AppConfig::class.java, "!appConfig"), builder.get(ConveyorBuild::class.java, "!build")))
    }
  }
}
