package hydraulic.conveyor.tasks.mac;

import io.avaje.inject.InjectModule;
import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.DependencyMeta;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
@InjectModule(
  requires = {hydraulic.conveyor.app.OsScope.class, hydraulic.conveyor.config.views.MacConfig.class},
  customScopeType = "hydraulic.conveyor.app.MacOsScope"
)
public class MacOsModule implements io.avaje.inject.spi.Module.Custom {

  private final Class<?>[] provides = {};
  private final Class<?>[] requires = {hydraulic.conveyor.app.OsScope.class, hydraulic.conveyor.config.views.MacConfig.class};
  private final Class<?>[] requiresPackages = {};

  private hydraulic.conveyor.config.views.MacConfig macConfig;

  public MacOsModule(hydraulic.conveyor.config.views.MacConfig macConfig) {
    this.macConfig = macConfig;
  }

  @Override
  public Class<?>[] provides() {
    return provides;
  }

  @Override
  public Class<?>[] requires() {
    return requires;
  }

  @Override
  public Class<?>[] requiresPackages() {
    return requiresPackages;
  }

  @Override
  public Class<?>[] classes() {
    return new Class<?>[]{
        hydraulic.conveyor.tasks.mac.AppleIconConversionTask.class,
        hydraulic.conveyor.tasks.mac.MacConfigAccess.class
      };
  }

  private Builder builder;

  @Override
  public void build(Builder builder) {
    builder.withBean(hydraulic.conveyor.config.views.MacConfig.class, macConfig);
    this.builder = builder;
    build_mac_AppleIconConversionTask();
    build_mac_MacConfigAccess();
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.mac.AppleIconConversionTask",
    provides = {"hydraulic.conveyor.tasks.AbstractIconConversionTask","hydraulic.factory.tasks.cached.CachedTreeTask","hydraulic.factory.tasks.cached.CachedBuildTask","hydraulic.factory.tasks.cached.SummarizablePathTask","hydraulic.factory.builds.Summarizable","hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>","hydraulic.factory.tasks.BuildTask","hydraulic.factory.builds.Summarizable","hydraulic.factory.tasks.BuildTaskWithResult<T>","hydraulic.factory.tasks.BuildTask","hydraulic.factory.builds.Summarizable","hydraulic.factory.builds.Summarizable","hydraulic.types.progress.Progress.Trackable","hydraulic.factory.tasks.Gettable","hydraulic.factory.tasks.cached.DiskCacheable<T>"},
    dependsOn = {"hydraulic.conveyor.app.ConveyorBuild","hydraulic.conveyor.config.views.AppConfig","hydraulic.conveyor.tasks.RenderedIconsTask"}
  )
  protected void build_mac_AppleIconConversionTask() {
    AppleIconConversionTask$DI.build(builder);
  }
  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.mac.MacConfigAccess",
    dependsOn = {"hydraulic.conveyor.config.views.AppConfig","hydraulic.conveyor.config.views.MacConfig","hydraulic.conveyor.mac.MacKeys"}
  )
  protected void build_mac_MacConfigAccess() {
    MacConfigAccess$DI.build(builder);
  }
}
