package hydraulic.conveyor;

import hydraulic.conveyor.app.ConveyorBuild;
import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.conveyor.mac.MacKeys;
import hydraulic.conveyor.mac.MacKeys$DI;
import hydraulic.conveyor.tasks.AppTask;
import hydraulic.conveyor.tasks.AppTask$DI;
import hydraulic.conveyor.tasks.DownloadMetadataTask;
import hydraulic.conveyor.tasks.DownloadMetadataTask$DI;
import hydraulic.conveyor.tasks.RemoteSiteCheckTask;
import hydraulic.conveyor.tasks.RemoteSiteCheckTask$DI;
import hydraulic.conveyor.win.WindowsKeys;
import hydraulic.conveyor.win.WindowsKeys$DI;
import hydraulic.conveyor.win.WindowsSigner;
import hydraulic.conveyor.win.WindowsSigner$DI;

import io.avaje.inject.InjectModule;
import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.DependencyMeta;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
@InjectModule(
        requires = {AppConfig.class, ConveyorBuild.class},
        customScopeType = "hydraulic.conveyor.app.BaseScope"
)
public class BaseModule implements io.avaje.inject.spi.Module.Custom {
  private final Class<?>[] provides = { };
  private final Class<?>[] requires = { AppConfig.class, ConveyorBuild.class };
  private final Class<?>[] requiresPackages = { };
  private Builder builder;
  private AppConfig appConfig;
  private ConveyorBuild conveyorBuild;

  public BaseModule(final AppConfig appConfig, final ConveyorBuild conveyorBuild) {
    this.appConfig = appConfig;
    this.conveyorBuild = conveyorBuild;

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
      DownloadMetadataTask.class,
      AppTask.class,
      RemoteSiteCheckTask.class,
      WindowsKeys.class,
      WindowsSigner.class,
      MacKeys.class
    };
  }

  @Override
  public void build(Builder builder) {
    builder.withBean(AppConfig.class, appConfig);
    builder.withBean(ConveyorBuild.class, conveyorBuild);
    this.builder = builder;
    build_tasks_DownloadMetadataTask();
    build_tasks_AppTask();
    build_tasks_RemoteSiteCheckTask();
    build_win_WindowsKeys();
    build_win_WindowsSigner();
    build_mac_MacKeys();
  }

  @DependencyMeta(
        type = "hydraulic.conveyor.tasks.DownloadMetadataTask",
        provides = {
              "hydraulic.factory.tasks.BuildTaskWithResult<kotlin.Result<? extends java.util.Properties>>",
              "hydraulic.factory.tasks.BuildTask",
              "hydraulic.factory.builds.Summarizable"
        },
        dependsOn = "hydraulic.conveyor.config.views.AppConfig"
    )
    protected void build_tasks_DownloadMetadataTask() {
      DownloadMetadataTask$DI.build(builder);
    }

  @DependencyMeta(
        type = "hydraulic.conveyor.tasks.AppTask",
        provides = {
              "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>",
              "hydraulic.factory.tasks.BuildTask",
              "hydraulic.factory.builds.Summarizable"
        },
        dependsOn = "hydraulic.conveyor.app.ConveyorBuild"
    )
    protected void build_tasks_AppTask() {
      AppTask$DI.build(builder);
    }

  @DependencyMeta(
        type = "hydraulic.conveyor.tasks.RemoteSiteCheckTask",
        provides = {
              "hydraulic.factory.tasks.BuildTaskWithResult<hydraulic.conveyor.tasks.RemoteSiteCheckTask.Result>",
              "hydraulic.factory.tasks.BuildTask",
              "hydraulic.factory.builds.Summarizable"
        },
        dependsOn = {
              "hydraulic.conveyor.config.views.AppConfig",
              "hydraulic.conveyor.tasks.DownloadMetadataTask"
        }
    )
    protected void build_tasks_RemoteSiteCheckTask() {
      RemoteSiteCheckTask$DI.build(builder);
    }

  @DependencyMeta(
        type = "hydraulic.conveyor.win.WindowsKeys",
        dependsOn = "hydraulic.conveyor.config.views.AppConfig"
    )
    protected void build_win_WindowsKeys() {
      WindowsKeys$DI.build(builder);
    }

  @DependencyMeta(
        type = "hydraulic.conveyor.win.WindowsSigner",
        provides = "hydraulic.factory.builds.Summarizable",
        dependsOn = {
              "hydraulic.conveyor.win.WindowsKeys",
              "hydraulic.conveyor.config.views.AppConfig"
        }
    )
    protected void build_win_WindowsSigner() {
      WindowsSigner$DI.build(builder);
    }

  @DependencyMeta(
        type = "hydraulic.conveyor.mac.MacKeys",
        dependsOn = "hydraulic.conveyor.config.views.AppConfig"
    )
    protected void build_mac_MacKeys() {
      MacKeys$DI.build(builder);
    }

}
