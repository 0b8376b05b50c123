package hydraulic.conveyor;

import hydraulic.conveyor.app.ConveyorBuild;
import hydraulic.conveyor.config.views.AppConfig;

import io.avaje.inject.InjectModule;
import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.DependencyMeta;
import io.avaje.inject.spi.Generated;

/**
 * Base Dependency Injection Module for the scope hydraulic.conveyor.app.BaseScope
 * <p>
 * The module contributes no dependencies.
 * <p>
 * The module requires the following dependencies be provided by the caller:
 * <ul>
 *   <li>hydraulic.conveyor.config.views.AppConfig</li>
 *   <li>hydraulic.conveyor.app.ConveyorBuild</li>
 * </ul>
 * <p>
 * The module consists of the following scoped Components:<br>
 * <ul>
 *   <li>hydraulic.conveyor.app.DummyUnnecessaryClass</li>
 *   <li>hydraulic.conveyor.tasks.RemoteSiteCheckTask</li>
 *   <li>hydraulic.conveyor.win.WindowsKeys</li>
 *   <li>hydraulic.conveyor.win.WindowsSigner</li>
 *   <li>hydraulic.conveyor.mac.MacKeys</li>
 * </ul>
 *
 */
@Generated("io.avaje.inject.generator")
@InjectModule(requires = {AppConfig.class, ConveyorBuild.class}, customScopeType="hydraulic.conveyor.app.BaseScope")
public class BaseModule implements io.avaje.inject.spi.Module.Custom {
  private final Class<?>[] provides = new Class[0];
  private final Class<?>[] requires = { AppConfig.class, ConveyorBuild.class };
  private final Class<?>[] requiresPackages = new Class[0];
  private Builder builder;

  private AppConfig appConfig;
  private ConveyorBuild conveyorBuild;

  public BaseModule(AppConfig appConfig, ConveyorBuild conveyorBuild) {
    this.appConfig = appConfig;
    this.conveyorBuild = conveyorBuild;
  }

  public Class<?>[] provides() { return provides; }

  public Class<?>[] requires() { return requires; }

  public Class<?>[] requiresPackages() { return requiresPackages; }

  @Override
  public Class<?>[] classes() {
    return new Class[]{hydraulic.conveyor.app.DummyUnnecessaryClass.class, hydraulic.conveyor.tasks.RemoteSiteCheckTask.class, hydraulic.conveyor.win.WindowsKeys.class, hydraulic.conveyor.win.WindowsSigner.class, hydraulic.conveyor.mac.MacKeys.class};
  }

  public void build(Builder builder) {
    builder.withBean(AppConfig.class, appConfig);
    builder.withBean(ConveyorBuild.class, conveyorBuild);

    this.builder = builder;

    // build all beans
    build_app_DummyUnnecessaryClass();
    build_tasks_RemoteSiteCheckTask();
    build_win_WindowsKeys();
    build_win_WindowsSigner();
    build_mac_MacKeys();
  }

  /**
   * start scoped bean definition build for hydraulic.conveyor.app.DummyUnnecessaryClass
   */
  @DependencyMeta(
    type="hydraulic.conveyor.app.DummyUnnecessaryClass")
  protected void build_app_DummyUnnecessaryClass() {
    hydraulic.conveyor.app.DummyUnnecessaryClass$DI.build(builder);
  }

  /**
   * start scoped bean definition build for hydraulic.conveyor.tasks.RemoteSiteCheckTask
   */
  @DependencyMeta(
    provides={"hydraulic.factory.tasks.BuildTaskWithResult<hydraulic.conveyor.tasks.RemoteSiteCheckTask.Result>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable"},
    type="hydraulic.conveyor.tasks.RemoteSiteCheckTask",
    dependsOn={"hydraulic.conveyor.config.views.AppConfig"})
  protected void build_tasks_RemoteSiteCheckTask() {
    hydraulic.conveyor.tasks.RemoteSiteCheckTask$DI.build(builder);
  }

  /**
   * start scoped bean definition build for hydraulic.conveyor.win.WindowsKeys
   */
  @DependencyMeta(
    type="hydraulic.conveyor.win.WindowsKeys",
    dependsOn={"hydraulic.conveyor.config.views.AppConfig"})
  protected void build_win_WindowsKeys() {
    hydraulic.conveyor.win.WindowsKeys$DI.build(builder);
  }

  /**
   * start scoped bean definition build for hydraulic.conveyor.win.WindowsSigner
   */
  @DependencyMeta(
    provides={"hydraulic.factory.builds.Summarizable"},
    type="hydraulic.conveyor.win.WindowsSigner",
    dependsOn={"hydraulic.conveyor.win.WindowsKeys", "hydraulic.conveyor.config.views.AppConfig"})
  protected void build_win_WindowsSigner() {
    hydraulic.conveyor.win.WindowsSigner$DI.build(builder);
  }

  /**
   * start scoped bean definition build for hydraulic.conveyor.mac.MacKeys
   */
  @DependencyMeta(
    type="hydraulic.conveyor.mac.MacKeys",
    dependsOn={"hydraulic.conveyor.config.views.AppConfig", "hydraulic.conveyor.app.ConveyorBuild"})
  protected void build_mac_MacKeys() {
    hydraulic.conveyor.mac.MacKeys$DI.build(builder);
  }

}
