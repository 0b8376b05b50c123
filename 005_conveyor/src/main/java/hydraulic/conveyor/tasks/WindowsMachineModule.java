package hydraulic.conveyor.tasks;

import hydraulic.conveyor.app.MachineScope;
import hydraulic.conveyor.app.WindowsOsScope;
import hydraulic.conveyor.tasks.win.AppInstallerTask;
import hydraulic.conveyor.tasks.win.AppInstallerTask$DI;
import hydraulic.conveyor.tasks.win.MsStoreReleaseTask;
import hydraulic.conveyor.tasks.win.MsStoreReleaseTask$DI;
import hydraulic.conveyor.tasks.win.WindowsAppTask;
import hydraulic.conveyor.tasks.win.WindowsAppTask$DI;
import hydraulic.conveyor.tasks.win.WindowsMSIXTask;
import hydraulic.conveyor.tasks.win.WindowsMSIXTask$DI;
import hydraulic.conveyor.tasks.win.WindowsSiteCheckTask;
import hydraulic.conveyor.tasks.win.WindowsSiteCheckTask$DI;

import io.avaje.inject.InjectModule;
import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.DependencyMeta;
import io.avaje.inject.spi.Generated;

/**
 * Windows tasks
 */
@Generated("io.avaje.inject.generator")
@InjectModule(
        requires = {MachineScope.class, WindowsOsScope.class},
        customScopeType = "hydraulic.conveyor.app.WindowsMachineScope"
)
public class WindowsMachineModule implements io.avaje.inject.spi.Module.Custom {
  private final Class<?>[] provides = new Class<?>[] {
  };
  private final Class<?>[] requires = new Class<?>[] {
    hydraulic.conveyor.app.MachineScope.class,
    hydraulic.conveyor.app.WindowsOsScope.class
  };
  private final Class<?>[] requiresPackages = new Class<?>[] {
  };
  private Builder builder;

  @Override
  public Class<?>[] classes() {
    return new Class<?>[] {
      hydraulic.conveyor.tasks.win.WindowsAppTask.class,
      hydraulic.conveyor.tasks.win.WindowsMSIXTask.class,
      hydraulic.conveyor.tasks.win.WindowsSiteCheckTask.class,
      hydraulic.conveyor.tasks.WindowsZipTask.class,
      hydraulic.conveyor.tasks.win.MsStoreReleaseTask.class,
      hydraulic.conveyor.tasks.win.AppInstallerTask.class
    };
  }

  @Override
  public void build(Builder builder) {
    this.builder = builder;
    build_win_WindowsAppTask();
    build_win_WindowsMSIXTask();
    build_win_WindowsSiteCheckTask();
    build_tasks_WindowsZipTask();
    build_win_MsStoreReleaseTask();
    build_win_AppInstallerTask();
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.win.WindowsAppTask",
    provides = {"hydraulic.factory.tasks.cached.CachedBuildTask", "hydraulic.factory.tasks.Gettable", "hydraulic.conveyor.tasks.CanRequireSigningKey", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.tasks.BuildTaskWithResult<T>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.builds.Summarizable", "hydraulic.types.progress.Progress.Trackable", "hydraulic.factory.tasks.Gettable", "hydraulic.factory.tasks.cached.DiskCacheable<T>"},
    dependsOn = {"hydraulic.conveyor.app.ConveyorBuild", "dev.hydraulic.types.machines.Machine", "hydraulic.conveyor.config.views.AppConfig", "hydraulic.conveyor.tasks.win.WindowsIconTask", "hydraulic.conveyor.config.views.WindowsConfig", "hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper", "hydraulic.conveyor.tasks.BaseConfiguredInputsTask", "hydraulic.conveyor.win.WindowsSigner", "hydraulic.conveyor.tasks.electron.ElectronTask"}
  )
  protected void build_win_WindowsAppTask() {
    WindowsAppTask$DI.build(builder);
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.win.WindowsMSIXTask",
    provides = {"hydraulic.factory.tasks.cached.CachedTreeTask", "hydraulic.factory.tasks.cached.CachedBuildTask", "hydraulic.conveyor.tasks.CanRequireSigningKey", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.tasks.cached.SummarizablePathTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<T>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.builds.Summarizable", "hydraulic.types.progress.Progress.Trackable", "hydraulic.factory.tasks.Gettable", "hydraulic.factory.tasks.cached.DiskCacheable<T>"},
    dependsOn = {"hydraulic.conveyor.app.ConveyorBuild", "hydraulic.conveyor.config.views.AppConfig", "hydraulic.conveyor.config.views.WindowsConfig", "hydraulic.conveyor.tasks.win.WindowsAppTask", "hydraulic.conveyor.tasks.win.WindowsIconTask", "dev.hydraulic.types.machines.CPUArchitecture", "hydraulic.conveyor.win.WindowsKeys", "hydraulic.conveyor.win.MSIXPackageIdentity"}
  )
  protected void build_win_WindowsMSIXTask() {
    WindowsMSIXTask$DI.build(builder);
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.win.WindowsSiteCheckTask",
    provides = {"hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable"},
    dependsOn = {"hydraulic.conveyor.config.views.AppConfig", "hydraulic.conveyor.win.MSIXPackageIdentity", "hydraulic.conveyor.tasks.win.WindowsMSIXTask"}
  )
  protected void build_win_WindowsSiteCheckTask() {
    WindowsSiteCheckTask$DI.build(builder);
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.WindowsZipTask",
    provides = {"hydraulic.factory.tasks.std.ArchiveTask", "hydraulic.factory.tasks.cached.CachedBuildTask", "hydraulic.factory.tasks.BuildTaskWithResult<T>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.builds.Summarizable", "hydraulic.types.progress.Progress.Trackable", "hydraulic.factory.tasks.Gettable", "hydraulic.factory.tasks.cached.DiskCacheable<T>"},
    dependsOn = {"hydraulic.conveyor.app.ConveyorBuild", "hydraulic.conveyor.config.views.AppConfig", "hydraulic.conveyor.tasks.win.WindowsAppTask", "dev.hydraulic.types.machines.Machine"}
  )
  protected void build_tasks_WindowsZipTask() {
    WindowsZipTask$DI.build(builder);
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.win.MsStoreReleaseTask",
    provides = "hydraulic.factory.tasks.BuildTask",
    dependsOn = {"hydraulic.conveyor.config.views.WindowsConfig", "hydraulic.conveyor.tasks.win.WindowsMSIXTask", "hydraulic.conveyor.win.MSIXPackageIdentity"}
  )
  protected void build_win_MsStoreReleaseTask() {
    MsStoreReleaseTask$DI.build(builder);
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.win.AppInstallerTask",
    provides = {"hydraulic.factory.tasks.cached.CachedTreeTask", "hydraulic.factory.tasks.cached.CachedBuildTask", "hydraulic.factory.tasks.cached.SummarizablePathTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<T>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.builds.Summarizable", "hydraulic.types.progress.Progress.Trackable", "hydraulic.factory.tasks.Gettable", "hydraulic.factory.tasks.cached.DiskCacheable<T>"},
    dependsOn = {"hydraulic.conveyor.app.ConveyorBuild", "hydraulic.conveyor.config.views.AppConfig", "hydraulic.conveyor.config.views.WindowsConfig", "hydraulic.conveyor.win.WindowsKeys", "hydraulic.conveyor.tasks.win.WindowsMSIXTask", "hydraulic.conveyor.win.MSIXPackageIdentity"}
  )
  protected void build_win_AppInstallerTask() {
    AppInstallerTask$DI.build(builder);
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

}
