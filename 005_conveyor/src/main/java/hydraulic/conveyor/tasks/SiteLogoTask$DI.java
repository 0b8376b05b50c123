package hydraulic.conveyor.tasks;

import hydraulic.conveyor.app.ConveyorBuild;
import hydraulic.conveyor.app.SiteScope;
import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.factory.builds.Summarizable;
import hydraulic.factory.tasks.BuildTask;
import hydraulic.factory.tasks.BuildTaskWithResult;
import hydraulic.factory.tasks.Gettable;
import hydraulic.factory.tasks.cached.CachedBuildTask;
import hydraulic.factory.tasks.cached.CachedTreeTask;
import hydraulic.factory.tasks.cached.DiskCacheable;
import hydraulic.factory.tasks.cached.SummarizablePathTask;
import hydraulic.types.progress.Progress;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;
import io.avaje.inject.spi.GenericType;

import java.nio.file.Path;

@Generated("io.avaje.inject.generator")
public class SiteLogoTask$DI {

  public static final java.lang.reflect.Type TYPE_BuildTaskWithResultPath = new GenericType<BuildTaskWithResult<Path>>(){}.type();

  public static void build(Builder builder) {

    if (builder.isAddBeanFor(SiteLogoTask.class, AbstractRenderedIconsTask.class, CachedTreeTask.class, CachedBuildTask.class, SummarizablePathTask.class, Summarizable.class, TYPE_BuildTaskWithResultPath, BuildTask.class, BuildTaskWithResult.class, Progress.Trackable.class, Gettable.class, DiskCacheable.class, SiteScope.class)) {
      builder.register(new SiteLogoTask(
      	builder.get(ConveyorBuild.class, "!build"),
      	builder.get(AppConfig.class, "!appConfig")));
    }
  }
}
