package hydraulic.conveyor.tasks.win

import hydraulic.conveyor.app.WindowsOsScope
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

@Generated("io.avaje.inject.generator")
object `AppUserModelIdTask$DI` {
  @JvmStatic
  fun build(builder: Builder) {
    if (builder.isAddBeanFor(AppUserModelIdTask::class.java, BuildTaskWithResult::class.java, BuildTask::class.java, Summarizable::class.java, CanRequireSigningKey::class.java, WindowsOsScope::class.java)) {
      builder.register(AppUserModelIdTask(builder.get(MSIXPackageIdentity::class.java, "!identity")))
    }
  }
}
