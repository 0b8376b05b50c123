package hydraulic.conveyor;

import hydraulic.conveyor.app.OsScope;
import hydraulic.conveyor.config.views.LinuxConfig;

import io.avaje.inject.InjectModule;
import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.DependencyMeta;
import io.avaje.inject.spi.Generated;

/**
 * OSModule for the scope hydraulic.conveyor.app.LinuxOsScope
 * <p>
 * The module contributes no dependencies.
 * <p>
 * The module requires the following dependencies be provided by the caller:
 * <ul>
 *   <li>hydraulic.conveyor.app.OsScope</li>
 *   <li>hydraulic.conveyor.config.views.LinuxConfig</li>
 * </ul>
 * <p>
 * The module consists of the following scoped Components:<br>
 * <ul>
 *   <li>hydraulic.conveyor.app.DummyLinuxClass</li>
 *   <li>hydraulic.conveyor.linux.LinuxKeys</li>
 * </ul>
 *
 */
@Generated("io.avaje.inject.generator")
@InjectModule(requires = {OsScope.class, LinuxConfig.class}, customScopeType="hydraulic.conveyor.app.LinuxOsScope")
public class LinuxOsModule implements io.avaje.inject.spi.Module.Custom {
  private final Class<?>[] provides = new Class[0];
  private final Class<?>[] requires = { OsScope.class, LinuxConfig.class };
  private final Class<?>[] requiresPackages = new Class[0];
  private Builder builder;
  private LinuxConfig linuxConfig;

  public LinuxOsModule(LinuxConfig linuxConfig) {
    this.linuxConfig = linuxConfig;
  }

  public Class<?>[] provides() { return provides; }

  public Class<?>[] requires() { return requires; }

  public Class<?>[] requiresPackages() { return requiresPackages; }

  @Override
  public Class<?>[] classes() {
    return new Class[]{hydraulic.conveyor.app.DummyLinuxClass.class, hydraulic.conveyor.linux.LinuxKeys.class};
  }

  public void build(Builder builder) {
    builder.withBean(LinuxConfig.class, linuxConfig);

    this.builder = builder;

    // build all beans
    build_app_DummyLinuxClass();
    build_linux_LinuxKeys();
  }

  /**
   * start scoped bean definition build for hydraulic.conveyor.app.DummyLinuxClass
   */
  @DependencyMeta(
    type="hydraulic.conveyor.app.DummyLinuxClass")
  protected void build_app_DummyLinuxClass() {
    hydraulic.conveyor.app.DummyLinuxClass$DI.build(builder);
  }

  /**
   * start scoped bean definition build for hydraulic.conveyor.linux.LinuxKeys
   */
  @DependencyMeta(
    type="hydraulic.conveyor.linux.LinuxKeys",
    dependsOn={"hydraulic.conveyor.config.views.AppConfig", "hydraulic.conveyor.config.views.LinuxConfig"})
  protected void build_linux_LinuxKeys() {
    hydraulic.conveyor.linux.LinuxKeys$DI.build(builder);
  }

}
