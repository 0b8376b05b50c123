package hydraulic.conveyor.win

import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.config.views.AppConfig
import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

@Generated("io.avaje.inject.generator")
object `WindowsKeys$DI` {
  @JvmStatic
  fun build(builder: Builder) {
    if (builder.isAddBeanFor(WindowsKeys::class.java, BaseScope::class.java)) {
      builder.register(WindowsKeys(builder.get(AppConfig::class.java, "!appConfig")))
    }
  }

}
