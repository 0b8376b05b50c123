package hydraulic.conveyor;

import hydraulic.conveyor.app.OsScope;
import hydraulic.conveyor.config.views.MacConfig;

import io.avaje.inject.InjectModule;
import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.DependencyMeta;
import io.avaje.inject.spi.Generated;

/**
 * OSModule for the scope hydraulic.conveyor.app.MacOsScope
 * <p>
 * The module contributes no dependencies.
 * <p>
 * The module requires the following dependencies be provided by the caller:
 * <ul>
 *   <li>hydraulic.conveyor.app.OsScope</li>
 *   <li>hydraulic.conveyor.config.views.MacConfig</li>
 * </ul>
 * <p>
 * The module consists of the following scoped Components:<br>
 * <ul>
 *   <li>hydraulic.conveyor.app.DummyMacClass</li>
 *   <li>hydraulic.conveyor.tasks.mac.AppleIconConversionTask</li>
 *   <li>hydraulic.conveyor.tasks.mac.MacConfigAccess</li>
 * </ul>
 *
 */
@Generated("io.avaje.inject.generator")
@InjectModule(requires = {OsScope.class, MacConfig.class}, customScopeType="hydraulic.conveyor.app.MacOsScope")
public class MacOsModule implements io.avaje.inject.spi.Module.Custom {
  private final Class<?>[] provides = new Class[0];
  private final Class<?>[] requires = { OsScope.class, MacConfig.class };
  private final Class<?>[] requiresPackages = new Class[0];
  private Builder builder;
  private MacConfig macConfig;

  public MacOsModule(MacConfig macConfig) {
    this.macConfig = macConfig;
  }

  public Class<?>[] provides() { return provides; }

  public Class<?>[] requires() { return requires; }

  public Class<?>[] requiresPackages() { return requiresPackages; }

  @Override
  public Class<?>[] classes() {
    return new Class[]{hydraulic.conveyor.app.DummyMacClass.class, hydraulic.conveyor.tasks.mac.AppleIconConversionTask.class, hydraulic.conveyor.tasks.mac.MacConfigAccess.class};
  }

  public void build(Builder builder) {
    builder.withBean(MacConfig.class, macConfig);

    this.builder = builder;

    // build all beans
    build_app_DummyMacClass();
    build_mac_AppleIconConversionTask();
    build_mac_MacConfigAccess();
  }

  /**
   * start scoped bean definition build for hydraulic.conveyor.app.DummyMacClass
   */
  @DependencyMeta(
    type="hydraulic.conveyor.app.DummyMacClass")
  protected void build_app_DummyMacClass() {
    hydraulic.conveyor.app.DummyMacClass$DI.build(builder);
  }

  /**
   * start scoped bean definition build for hydraulic.conveyor.tasks.mac.AppleIconConversionTask
   */
  @DependencyMeta(
    provides={"hydraulic.conveyor.tasks.AbstractIconConversionTask", "hydraulic.factory.tasks.cached.CachedTreeTask", "hydraulic.factory.tasks.cached.CachedBuildTask", "hydraulic.factory.tasks.cached.SummarizablePathTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.tasks.BuildTaskWithResult<T>", "hydraulic.factory.tasks.BuildTask", "hydraulic.factory.builds.Summarizable", "hydraulic.factory.builds.Summarizable", "hydraulic.types.progress.Progress.Trackable", "hydraulic.factory.tasks.Gettable", "hydraulic.factory.tasks.cached.DiskCacheable<T>"},
    type="hydraulic.conveyor.tasks.mac.AppleIconConversionTask",
    dependsOn={"hydraulic.conveyor.app.ConveyorBuild", "hydraulic.conveyor.config.views.AppConfig", "hydraulic.conveyor.tasks.RenderedIconsTask"})
  protected void build_mac_AppleIconConversionTask() {
    hydraulic.conveyor.tasks.mac.AppleIconConversionTask$DI.build(builder);
  }

  /**
   * start scoped bean definition build for hydraulic.conveyor.tasks.mac.MacConfigAccess
   */
  @DependencyMeta(
    type="hydraulic.conveyor.tasks.mac.MacConfigAccess",
    dependsOn={"hydraulic.conveyor.config.views.AppConfig", "hydraulic.conveyor.config.views.MacConfig", "hydraulic.conveyor.mac.MacKeys"})
  protected void build_mac_MacConfigAccess() {
    hydraulic.conveyor.tasks.mac.MacConfigAccess$DI.build(builder);
  }

}
