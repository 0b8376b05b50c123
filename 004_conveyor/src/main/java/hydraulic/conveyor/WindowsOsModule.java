package hydraulic.conveyor;

import hydraulic.conveyor.app.OsScope;
import hydraulic.conveyor.config.views.WindowsConfig;
import hydraulic.conveyor.tasks.win.AppUserModelIdTask;
import hydraulic.conveyor.tasks.win.AppUserModelIdTask$DI;
import hydraulic.conveyor.tasks.win.WindowsIconTask;
import hydraulic.conveyor.tasks.win.WindowsIconTask$DI;
import hydraulic.conveyor.win.MSIXPackageIdentity;
import hydraulic.conveyor.win.MSIXPackageIdentity$DI;

import io.avaje.inject.InjectModule;
import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.DependencyMeta;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
@InjectModule(
        requires = {OsScope.class, WindowsConfig.class},
        customScopeType = "hydraulic.conveyor.app.WindowsOsScope"
)
public class WindowsOsModule implements io.avaje.inject.spi.Module.Custom {
  private final Class<?>[] provides = { };
  private final Class<?>[] requires = { OsScope.class, WindowsConfig.class };
  private final Class<?>[] requiresPackages = { };
  private Builder builder;
  private WindowsConfig windowsConfig;

  public WindowsOsModule(final WindowsConfig windowsConfig) {
    this.windowsConfig = windowsConfig;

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
    return new Class[] {
      WindowsIconTask.class,
      MSIXPackageIdentity.class,
      AppUserModelIdTask.class
    };
  }

  @Override
  public void build(Builder builder) {
    builder.withBean(WindowsConfig.class, windowsConfig);
    this.builder = builder;
    build_win_WindowsIconTask();
    build_win_MSIXPackageIdentity();
    build_win_AppUserModelIdTask();
  }

  @DependencyMeta(
        type = "hydraulic.conveyor.tasks.win.WindowsIconTask",
        provides = {
              "hydraulic.conveyor.tasks.AbstractIconConversionTask",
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
              "hydraulic.factory.tasks.cached.DiskCacheable<T>"
        },
        dependsOn = {
              "hydraulic.conveyor.app.ConveyorBuild",
              "hydraulic.conveyor.config.views.AppConfig",
              "hydraulic.conveyor.tasks.RenderedIconsTask"
        }
    )
    protected void build_win_WindowsIconTask() {
      WindowsIconTask$DI.build(builder);
    }

  @DependencyMeta(
        type = "hydraulic.conveyor.win.MSIXPackageIdentity",
        dependsOn = {
              "hydraulic.conveyor.win.WindowsKeys",
              "hydraulic.conveyor.config.views.WindowsConfig"
        }
    )
    protected void build_win_MSIXPackageIdentity() {
      MSIXPackageIdentity$DI.build(builder);
    }

  @DependencyMeta(
        type = "hydraulic.conveyor.tasks.win.AppUserModelIdTask",
        provides = {
              "hydraulic.factory.tasks.BuildTaskWithResult<java.lang.String>",
              "hydraulic.factory.tasks.BuildTask",
              "hydraulic.factory.builds.Summarizable",
              "hydraulic.conveyor.tasks.CanRequireSigningKey",
              "hydraulic.factory.tasks.BuildTask"
        },
        dependsOn = "hydraulic.conveyor.win.MSIXPackageIdentity"
    )
    protected void build_win_AppUserModelIdTask() {
      AppUserModelIdTask$DI.build(builder);
    }

}
