package hydraulic.conveyor;

import hydraulic.conveyor.app.OsScope;
import hydraulic.conveyor.config.views.WindowsConfig;

import io.avaje.inject.InjectModule;
import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.DependencyMeta;
import io.avaje.inject.spi.Generated;

/**
 * OSModule for the scope hydraulic.conveyor.app.WindowsOsScope
 * <p>
 * The module contributes no dependencies.
 * <p>
 * The module requires the following dependencies be provided by the caller:
 * <ul>
 *   <li>hydraulic.conveyor.app.OsScope</li>
 *   <li>hydraulic.conveyor.config.views.WindowsConfig</li>
 * </ul>
 * <p>
 * The module consists of the following scoped Components:<br>
 * <ul>
 *   <li>hydraulic.conveyor.app.DummyWindowsClass</li>
 *   <li>hydraulic.conveyor.tasks.win.WindowsIconTask</li>
 *   <li>hydraulic.conveyor.win.MSIXPackageIdentity</li>
 *   <li>hydraulic.conveyor.tasks.win.AppUserModelIdTask</li>
 * </ul>
 *
 */
@Generated("io.avaje.inject.generator")
@InjectModule(requires = {OsScope.class, WindowsConfig.class}, customScopeType="hydraulic.conveyor.app.WindowsOsScope")
public class WindowsOsModule implements io.avaje.inject.spi.Module.Custom {
  private final Class<?>[] provides = new Class[0];
  private final Class<?>[] requires = { OsScope.class, WindowsConfig.class };
  private final Class<?>[] requiresPackages = new Class[0];
  private Builder builder;
  private WindowsConfig windowsConfig;

  public WindowsOsModule(WindowsConfig windowsConfig) {
    this.windowsConfig = windowsConfig;
  }

  public Class<?>[] provides() { return provides; }

  public Class<?>[] requires() { return requires; }

  public Class<?>[] requiresPackages() { return requiresPackages; }

  @Override
  public Class<?>[] classes() {
    return new Class[]{hydraulic.conveyor.app.DummyWindowsClass.class, hydraulic.conveyor.tasks.win.WindowsIconTask.class, hydraulic.conveyor.win.MSIXPackageIdentity.class, hydraulic.conveyor.tasks.win.AppUserModelIdTask.class};
  }

  public void build(Builder builder) {
    builder.withBean(WindowsConfig.class, windowsConfig);

    this.builder = builder;

    // build all beans
    build_app_DummyWindowsClass();
    build_win_WindowsIconTask();
    build_win_MSIXPackageIdentity();
    build_win_AppUserModelIdTask();
  }

  /**
   * start scoped bean definition build for hydraulic.conveyor.app.DummyWindowsClass
   */
  @DependencyMeta(
    type="hydraulic.conveyor.app.DummyWindowsClass")
  protected void build_app_DummyWindowsClass() {
    hydraulic.conveyor.app.DummyWindowsClass$DI.build(builder);
  }

  /**
   * start scoped bean definition build for hydraulic.conveyor.tasks.win.WindowsIconTask
   */
  @DependencyMeta(
    provides={"hydraulic.conveyor.tasks.AbstractIconConversionTask", "hydraulic.factory.tasks.cached.CachedTreeTask", "hydraulic.factory.tasks.cached.CachedBuildTask", "hydraulic.factory.tasks.cached.SummarizablePathTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<T>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.builds.Summarizable", "hydraulic.types.progress.Progress.Trackable", "hydraulic.factory.tasks.Gettable", "hydraulic.factory.tasks.cached.DiskCacheable<T>"},
    type="hydraulic.conveyor.tasks.win.WindowsIconTask",
    dependsOn={"hydraulic.conveyor.app.ConveyorBuild", "hydraulic.conveyor.config.views.AppConfig", "hydraulic.conveyor.tasks.RenderedIconsTask"})
  protected void build_win_WindowsIconTask() {
    hydraulic.conveyor.tasks.win.WindowsIconTask$DI.build(builder);
  }

  /**
   * start scoped bean definition build for hydraulic.conveyor.win.MSIXPackageIdentity
   */
  @DependencyMeta(
    type="hydraulic.conveyor.win.MSIXPackageIdentity",
    dependsOn={"hydraulic.conveyor.win.WindowsKeys", "hydraulic.conveyor.config.views.WindowsConfig"})
  protected void build_win_MSIXPackageIdentity() {
    hydraulic.conveyor.win.MSIXPackageIdentity$DI.build(builder);
  }

  /**
   * start scoped bean definition build for hydraulic.conveyor.tasks.win.AppUserModelIdTask
   */
  @DependencyMeta(
    provides={"hydraulic.factory.tasks.BuildTaskWithResult<java.lang.String>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.conveyor.tasks.CanRequireSigningKey", "hydraulic.factory.tasks.BuildTask"},
    type="hydraulic.conveyor.tasks.win.AppUserModelIdTask",
    dependsOn={"hydraulic.conveyor.win.MSIXPackageIdentity"})
  protected void build_win_AppUserModelIdTask() {
    hydraulic.conveyor.tasks.win.AppUserModelIdTask$DI.build(builder);
  }

}
