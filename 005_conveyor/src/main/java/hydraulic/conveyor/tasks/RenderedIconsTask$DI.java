package hydraulic.conveyor.tasks;

import dev.hydraulic.types.machines.OperatingSystem;

import hydraulic.conveyor.app.ConveyorBuild;
import hydraulic.conveyor.app.OsScope;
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
public class RenderedIconsTask$DI {

  public static final java.lang.reflect.Type TYPE_BuildTaskWithResultPath = new GenericType<BuildTaskWithResult<Path>>(){}.type();

  public static void build(Builder builder) {

    if (builder.isAddBeanFor(RenderedIconsTask.class, AbstractRenderedIconsTask.class, CachedTreeTask.class, CachedBuildTask.class, SummarizablePathTask.class, Summarizable.class, TYPE_BuildTaskWithResultPath, BuildTask.class, BuildTaskWithResult.class, Progress.Trackable.class, Gettable.class, DiskCacheable.class, OsScope.class)) {
      builder.register(new RenderedIconsTask(
      	builder.get(ConveyorBuild.class, "!build"),
      	builder.get(OperatingSystem.class, "!os"),
      	builder.get(AppConfig.class, "!appConfig")));
    }
  }
}
