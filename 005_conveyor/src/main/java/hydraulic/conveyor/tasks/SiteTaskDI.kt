package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.SiteScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.factory.tasks.cached.DiskCacheable
import hydraulic.factory.tasks.cached.SummarizablePathTask
import hydraulic.types.progress.Progress

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated
import io.avaje.inject.spi.GenericType

import java.lang.reflect.Type
import java.nio.file.Path

@Generated("io.avaje.inject.generator")
class `SiteTask$DI` {
  companion object {
    @JvmField
    val TYPE_BuildTaskWithResultPath: Type = object : GenericType<BuildTaskWithResult<Path>>() {}.type()

    @JvmStatic
    fun build(builder: Builder) {
      if (builder.isAddBeanFor(SiteTask::class.java, CachedTreeTask::class.java, CachedBuildTask::class.java, SummarizablePathTask::class.java, Summarizable::class.java, TYPE_BuildTaskWithResultPath, BuildTask::class.java, BuildTaskWithResult::class.java, Progress.Trackable::class.java, Gettable::class.java, DiskCacheable::class.java, SiteScope::class.java)) builder.register(SiteTask(builder.get(ConveyorBuildContext::class.java, "!build"), builder.get(AppConfig::class.java, "!appConfig"), builder.get(ConveyorBuildContext::class.java, "!conveyorBuild"), builder.get(SiteLogoTask::class.java, "!siteIcons")))
    }
  }
}
