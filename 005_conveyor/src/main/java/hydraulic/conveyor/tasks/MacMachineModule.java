package hydraulic.conveyor.tasks;

import hydraulic.conveyor.app.MacOsScope;
import hydraulic.conveyor.app.MachineScope;
import hydraulic.conveyor.tasks.mac.InfoPlistTask;
import hydraulic.conveyor.tasks.mac.InfoPlistTask$DI;
import hydraulic.conveyor.tasks.mac.MacAppTask;
import hydraulic.conveyor.tasks.mac.MacAppTask$DI;
import hydraulic.conveyor.tasks.mac.MacBundleExtrasTask;
import hydraulic.conveyor.tasks.mac.MacBundleExtrasTask$DI;
import hydraulic.conveyor.tasks.mac.NotarizedMacAppTask;
import hydraulic.conveyor.tasks.mac.NotarizedMacAppTask$DI;
import hydraulic.conveyor.tasks.mac.SparkleAppCastTask;
import hydraulic.conveyor.tasks.mac.SparkleAppCastTask$DI;

import io.avaje.inject.InjectModule;
import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.DependencyMeta;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
@InjectModule(
    requires = {MachineScope.class, MacOsScope.class},
    customScopeType = "hydraulic.conveyor.app.MacMachineScope"
)
public class MacMachineModule implements io.avaje.inject.spi.Module.Custom {
  private final Class<?>[] provides = new Class<?>[]{};
  private final Class<?>[] requires = new Class<?>[]{MachineScope.class, MacOsScope.class};
  private final Class<?>[] requiresPackages = new Class<?>[]{};
  private Builder builder;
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
    return new Class<?>[]{MacBundleExtrasTask.class, InfoPlistTask.class, MacAppTask.class, UnnotarizedMacZipTask.class, NotarizedMacAppTask.class, NotarizedMacZipTask.class, SparkleAppCastTask.class};
  }
  @Override
  public void build(Builder builder) {
    this.builder = builder;
    build_mac_MacBundleExtrasTask();
    build_mac_InfoPlistTask();
    build_mac_MacAppTask();
    build_tasks_UnnotarizedMacZipTask_unnotarized();
    build_mac_NotarizedMacAppTask();
    build_tasks_NotarizedMacZipTask_notarized();
    build_mac_SparkleAppCastTask();
  }
  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.mac.MacBundleExtrasTask",
      provides = {"hydraulic.conveyor.tasks.ConveyorLayoutTreeTask", "hydraulic.factory.config.AbstractLayoutTreeTask", "hydraulic.factory.tasks.cached.CachedTreeTask", "hydraulic.factory.tasks.cached.CachedBuildTask", "hydraulic.factory.tasks.cached.SummarizablePathTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<T>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.builds.Summarizable", "hydraulic.types.progress.Progress.Trackable", "hydraulic.factory.tasks.Gettable", "hydraulic.factory.tasks.cached.DiskCacheable<T>"},
      dependsOn = {"hydraulic.conveyor.app.ConveyorBuild", "hydraulic.conveyor.config.views.MacConfig", "dev.hydraulic.types.machines.CPUArchitecture"}
  )
  protected void build_mac_MacBundleExtrasTask() {
    MacBundleExtrasTask$DI.build(builder);
  }
  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.mac.InfoPlistTask",
      provides = {"hydraulic.factory.tasks.cached.CachedBuildTask", "hydraulic.factory.tasks.BuildTaskWithResult<T>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.builds.Summarizable", "hydraulic.types.progress.Progress.Trackable", "hydraulic.factory.tasks.Gettable", "hydraulic.factory.tasks.cached.DiskCacheable<T>"},
      dependsOn = {"hydraulic.conveyor.app.ConveyorBuild", "hydraulic.conveyor.tasks.mac.MacConfigAccess", "hydraulic.conveyor.mac.MacKeys", "dev.hydraulic.types.machines.CPUArchitecture", "hydraulic.conveyor.tasks.mac.SigningInfoPlistTask"}
  )
  protected void build_mac_InfoPlistTask() {
    InfoPlistTask$DI.build(builder);
  }
  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.mac.MacAppTask",
      provides = {"hydraulic.conveyor.tasks.ExecutableProgramDirectoryTask", "hydraulic.factory.tasks.cached.CachedBuildTask", "hydraulic.conveyor.tasks.CanRequireSigningKey", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.tasks.BuildTaskWithResult<T>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.builds.Summarizable", "hydraulic.types.progress.Progress.Trackable", "hydraulic.factory.tasks.Gettable", "hydraulic.factory.tasks.cached.DiskCacheable<T>"},
      dependsOn = {"hydraulic.conveyor.app.ConveyorBuild", "hydraulic.conveyor.config.views.AppConfig", "hydraulic.conveyor.tasks.mac.AppleIconConversionTask", "dev.hydraulic.types.machines.CPUArchitecture", "hydraulic.conveyor.tasks.mac.MacBundleExtrasTask", "hydraulic.conveyor.mac.MacKeys", "hydraulic.conveyor.tasks.mac.MacConfigAccess", "dev.hydraulic.types.machines.Machine", "hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper", "hydraulic.conveyor.tasks.BaseConfiguredInputsTask", "hydraulic.conveyor.tasks.mac.InfoPlistTask", "hydraulic.conveyor.tasks.electron.ElectronTask"}
  )
  protected void build_mac_MacAppTask() {
    MacAppTask$DI.build(builder);
  }
  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.UnnotarizedMacZipTask",
      name = "unnotarized",
      provides = {"hydraulic.factory.tasks.std.ArchiveTask", "hydraulic.factory.tasks.cached.CachedBuildTask", "hydraulic.conveyor.tasks.MacZipTask", "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<T>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.builds.Summarizable", "hydraulic.types.progress.Progress.Trackable", "hydraulic.factory.tasks.Gettable", "hydraulic.factory.tasks.cached.DiskCacheable<T>"},
      dependsOn = {"hydraulic.conveyor.app.ConveyorBuild", "hydraulic.conveyor.tasks.mac.MacAppTask", "hydraulic.conveyor.config.views.AppConfig", "dev.hydraulic.types.machines.Machine"}
  )
  protected void build_tasks_UnnotarizedMacZipTask_unnotarized() {
    UnnotarizedMacZipTask$DI.build(builder);
  }
  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.mac.NotarizedMacAppTask",
      provides = {"hydraulic.factory.tasks.cached.CachedTreeTask", "hydraulic.factory.tasks.cached.CachedBuildTask", "hydraulic.factory.tasks.cached.SummarizablePathTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<T>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.builds.Summarizable", "hydraulic.types.progress.Progress.Trackable", "hydraulic.factory.tasks.Gettable", "hydraulic.factory.tasks.cached.DiskCacheable<T>"},
      dependsOn = {"hydraulic.conveyor.app.ConveyorBuild", "hydraulic.conveyor.tasks.UnnotarizedMacZipTask", "hydraulic.conveyor.tasks.mac.MacAppTask", "hydraulic.conveyor.config.views.MacConfig", "hydraulic.conveyor.mac.MacKeys"}
  )
  protected void build_mac_NotarizedMacAppTask() {
    NotarizedMacAppTask$DI.build(builder);
  }
  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.NotarizedMacZipTask",
      name = "notarized",
      provides = {"hydraulic.factory.tasks.std.ArchiveTask", "hydraulic.factory.tasks.cached.CachedBuildTask", "hydraulic.conveyor.tasks.MacZipTask", "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<T>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.builds.Summarizable", "hydraulic.types.progress.Progress.Trackable", "hydraulic.factory.tasks.Gettable", "hydraulic.factory.tasks.cached.DiskCacheable<T>"},
      dependsOn = {"hydraulic.conveyor.app.ConveyorBuild", "hydraulic.conveyor.tasks.mac.NotarizedMacAppTask", "hydraulic.conveyor.config.views.AppConfig", "dev.hydraulic.types.machines.Machine"}
  )
  protected void build_tasks_NotarizedMacZipTask_notarized() {
    NotarizedMacZipTask$DI.build(builder);
  }
  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.mac.SparkleAppCastTask",
      provides = {"hydraulic.factory.tasks.cached.CachedTreeTask", "hydraulic.factory.tasks.cached.CachedBuildTask", "hydraulic.factory.tasks.cached.SummarizablePathTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<T>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.builds.Summarizable", "hydraulic.types.progress.Progress.Trackable", "hydraulic.factory.tasks.Gettable", "hydraulic.factory.tasks.cached.DiskCacheable<T>"},
      dependsOn = {"hydraulic.conveyor.app.ConveyorBuild", "hydraulic.conveyor.config.views.AppConfig", "hydraulic.conveyor.mac.MacKeys", "dev.hydraulic.types.machines.Machine", "hydraulic.conveyor.tasks.UnnotarizedMacZipTask", "hydraulic.conveyor.tasks.NotarizedMacZipTask"}
  )
  protected void build_mac_SparkleAppCastTask() {
    SparkleAppCastTask$DI.build(builder);
  }
}
