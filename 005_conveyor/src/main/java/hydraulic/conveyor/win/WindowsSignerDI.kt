package hydraulic.conveyor.win

import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.builds.Summarizable
import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

@Generated("io.avaje.inject.generator")
object `WindowsSigner$DI` {
  @JvmStatic
  fun build(builder: Builder) {
    if (builder.isAddBeanFor(WindowsSigner::class.java, Summarizable::class.java, BaseScope::class.java)) {
      builder.register(WindowsSigner(builder.get(WindowsKeys::class.java, "!keys"), builder.get(AppConfig::class.java, "!appConfig")))
    }
  }
}
