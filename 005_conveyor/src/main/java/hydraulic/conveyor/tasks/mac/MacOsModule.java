package hydraulic.conveyor.tasks.mac;

import hydraulic.conveyor.app.OsScope;
import hydraulic.conveyor.config.views.MacConfig;

import io.avaje.inject.InjectModule;
import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.DependencyMeta;
import io.avaje.inject.spi.Generated;

@InjectModule(requires = {OsScope.class, MacConfig.class},
    customScopeType = "hydraulic.conveyor.app.MacOsScope")
@Generated("io.avaje.inject.generator")
public class MacOsModule implements io.avaje.inject.spi.Module.Custom {
  private final Class<?>[] provides = new Class<?>[0];

  private final Class<?>[] requires = new Class<?>[]{OsScope.class, MacConfig.class};

  private final Class<?>[] requiresPackages = new Class<?>[0];

  private Builder builder;

  private MacConfig macConfig;

  public MacOsModule(MacConfig macConfig) {
    this.macConfig = macConfig;
  }

  public Class<?>[] provides() {
    return provides;
  }

  public Class<?>[] requires() {
    return requires;
  }

  public Class<?>[] requiresPackages() {
    return requiresPackages;
  }

  @Override
  public Class<?>[] classes() {
    return new Class[]{AppleIconConversionTask.class};
  }

  public void build(Builder builder) {
    builder.withBean(MacConfig.class, this.macConfig);
    this.builder = builder;
    build_mac_AppleIconConversionTask();
  }

  @DependencyMeta(type = "hydraulic.conveyor.tasks.mac.AppleIconConversionTask",
      provides = {"hydraulic.conveyor.tasks.AbstractIconConversionTask",
          "hydraulic.factory.tasks.cached.CachedTreeTask",
          "hydraulic.factory.tasks.cached.CachedBuildTask",
          "hydraulic.factory.tasks.cached.SummarizablePathTask",
          "hydraulic.factory.builds.Summarizable",
          "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>",
          "hydraulic.factory.tasks.BuildTask",
          "hydraulic.factory.builds.Summarizable",
          "hydraulic.factory.tasks.BuildTaskWithResult<T>",
          "hydraulic.factory.tasks.BuildTask",
          "hydraulic.factory.builds.Summarizable",
          "hydraulic.factory.builds.Summarizable",
          "hydraulic.types.progress.Progress.Trackable",
          "hydraulic.factory.tasks.Gettable",
          "hydraulic.factory.tasks.cached.DiskCacheable<T>"},
      dependsOn = {"hydraulic.conveyor.app.ConveyorBuildContext",
          "hydraulic.conveyor.config.views.AppConfig",
          "hydraulic.conveyor.tasks.RenderedIconsTask"})
  protected void build_mac_AppleIconConversionTask() {
    AppleIconConversionTask$DI.build(builder);
  }
}
