package hydraulic.conveyor.tasks.mac;

import hydraulic.conveyor.app.ConveyorBuild;
import hydraulic.conveyor.app.MacOsScope;
import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.conveyor.tasks.AbstractIconConversionTask;
import hydraulic.conveyor.tasks.RenderedIconsTask;
import hydraulic.factory.builds.Summarizable;
import hydraulic.factory.tasks.BuildTask;
import hydraulic.factory.tasks.BuildTaskWithResult;
import hydraulic.factory.tasks.Gettable;
import hydraulic.factory.tasks.cached.CachedBuildTask;
import hydraulic.factory.tasks.cached.CachedTreeTask;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public class AppleIconConversionTask$DI {
  public static void build(Builder builder) {
    if (builder.isAddBeanFor(AppleIconConversionTask.class, AbstractIconConversionTask.class, CachedTreeTask.class, CachedBuildTask.class,
        BuildTaskWithResult.class, BuildTask.class, Summarizable.class, Gettable.class, MacOsScope.class)) {
      builder.register(new AppleIconConversionTask(
        builder.get(ConveyorBuild.class, "!build"),
        builder.get(AppConfig.class, "!appConfig"),
        builder.get(RenderedIconsTask.class, "!renderedIcons")));
    }
  }
}
