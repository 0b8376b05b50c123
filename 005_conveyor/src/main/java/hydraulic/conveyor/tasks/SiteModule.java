package hydraulic.conveyor.tasks;

import hydraulic.conveyor.app.BaseScope;
import hydraulic.conveyor.config.views.SiteConfig;

import io.avaje.inject.InjectModule;
import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.DependencyMeta;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
@InjectModule(
  requires = { BaseScope.class, SiteConfig.class },
  customScopeType = "hydraulic.conveyor.app.SiteScope"
)
public class SiteModule implements io.avaje.inject.spi.Module.Custom {
  private final Class<?>[] provides = {};
  private final Class<?>[] requires = { BaseScope.class, SiteConfig.class };
  private final Class<?>[] requiresPackages = {};
  private Builder builder;
  
  private SiteConfig siteConfig;
  
  public SiteModule(SiteConfig siteConfig) {
    this.siteConfig = siteConfig;
  }
  
  @Override public Class<?>[] provides() { return provides; }
  @Override public Class<?>[] requires() { return requires; }
  @Override public Class<?>[] requiresPackages() { return requiresPackages; }
  
  @Override public Class<?>[] classes() {
    return new Class<?>[] {
      SiteLogoTask.class, 
      SiteTask.class, 
      CopiedSiteTask.class
    };
  }
  @Override public void build(Builder builder) {
    this.builder = builder;
    builder.withBean(SiteConfig.class, siteConfig);
    
    build_tasks_SiteLogoTask();
    build_tasks_SiteTask();
    build_tasks_CopiedSiteTask();
  }
  
  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.SiteLogoTask",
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
      "hydraulic.conveyor.config.views.AppConfig"
    }
  )
  protected void build_tasks_SiteLogoTask() {
    SiteLogoTask$DI.build(builder);
  }
  
  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.SiteTask",
    provides = {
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
      "hydraulic.conveyor.app.ConveyorBuild", 
      "hydraulic.conveyor.tasks.SiteLogoTask"
    }
  )
  protected void build_tasks_SiteTask() {
    SiteTask$DI.build(builder);
  }
  
  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.CopiedSiteTask",
    provides = {"hydraulic.factory.tasks.BuildTask"},
    dependsOn = {
      "hydraulic.conveyor.tasks.SiteTask", 
      "hydraulic.conveyor.config.views.SiteConfig", 
      "hydraulic.conveyor.config.views.AppConfig"
    }
  )
  protected void build_tasks_CopiedSiteTask() {
    CopiedSiteTask$DI.build(builder);
  }
}
