package hydraulic.conveyor.linux

import hydraulic.conveyor.app.LinuxOsScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.LinuxConfig
import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

@Generated("io.avaje.inject.generator")
object `LinuxKeys$DI` {
  @JvmStatic
  fun build(builder: Builder) {
    if (builder.isAddBeanFor(LinuxKeys::class.java, LinuxOsScope::class.java)) {
      builder.register(LinuxKeys(builder.get(AppConfig::class.java, "!appConfig"), builder.get(LinuxConfig::class.java, "!linux")))
    }
  }
}
