package hydraulic.conveyor.tasks;

import dev.hydraulic.types.machines.OperatingSystem;

import hydraulic.conveyor.app.BaseScope;

import io.avaje.inject.InjectModule;
import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.DependencyMeta;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
@InjectModule(
  requires = { BaseScope.class, OperatingSystem.class },
  customScopeType = "hydraulic.conveyor.app.OsScope"
)
public class OsModule implements io.avaje.inject.spi.Module.Custom {
  private final Class<?>[] provides = {};
  private final Class<?>[] requires = { BaseScope.class, dev.hydraulic.types.machines.OperatingSystem.class };
  private final Class<?>[] requiresPackages = {};
  private Builder builder;
  
  private dev.hydraulic.types.machines.OperatingSystem operatingSystem;
  
  public OsModule(dev.hydraulic.types.machines.OperatingSystem operatingSystem) {
    this.operatingSystem = operatingSystem;
  }
  
  @Override public Class<?>[] provides() { return provides; }
  @Override public Class<?>[] requires() { return requires; }
  @Override public Class<?>[] requiresPackages() { return requiresPackages; }
  
  @Override public Class<?>[] classes() {
    return new Class<?>[] {
      RenderedIconsTask.class
    };
  }
  @Override public void build(Builder builder) {
    this.builder = builder;
    builder.withBean(dev.hydraulic.types.machines.OperatingSystem.class, operatingSystem);
    
    build_tasks_RenderedIconsTask();
  }
  
  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.RenderedIconsTask",
    provides = {
      "hydraulic.conveyor.tasks.AbstractRenderedIconsTask", 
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
      "dev.hydraulic.types.machines.OperatingSystem", 
      "hydraulic.conveyor.config.views.AppConfig"
    }
  )
  protected void build_tasks_RenderedIconsTask() {
    RenderedIconsTask$DI.build(builder);
  }
}
