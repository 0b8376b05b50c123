package hydraulic.conveyor.tasks.win

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.WindowsOsScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.AbstractIconConversionTask
import hydraulic.conveyor.tasks.RenderedIconsTask
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

@Generated("io.avaje.inject.generator")
object `WindowsIconTask$DI` {
  @JvmStatic
  fun build(builder: Builder) {
    if (builder.isAddBeanFor(WindowsIconTask::class.java, AbstractIconConversionTask::class.java, CachedTreeTask::class.java, CachedBuildTask::class.java,
        BuildTaskWithResult::class.java, BuildTask::class.java, Summarizable::class.java, Gettable::class.java, WindowsOsScope::class.java)) {
      builder.register(WindowsIconTask(builder.get(ConveyorBuild::class.java, "!build"), builder.get(AppConfig::class.java, "!appConfig"),
        builder.get(RenderedIconsTask::class.java, "!renderedIcons")))
    }
  }
}
