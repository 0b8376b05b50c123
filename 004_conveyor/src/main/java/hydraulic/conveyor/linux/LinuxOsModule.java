package hydraulic.conveyor.linux;

import hydraulic.conveyor.app.OsScope;
import hydraulic.conveyor.config.views.LinuxConfig;

import io.avaje.inject.InjectModule;
import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.DependencyMeta;
import io.avaje.inject.spi.Generated;

/**
 * Module for Linux OS
 */
@Generated("io.avaje.inject.generator")
@InjectModule(
        requires = {OsScope.class, LinuxConfig.class},
        customScopeType = "hydraulic.conveyor.app.LinuxOsScope"
)
public class LinuxOsModule implements io.avaje.inject.spi.Module.Custom {
  private final Class<?>[] provides = { };
  private final Class<?>[] requires = { OsScope.class, LinuxConfig.class };
  private final Class<?>[] requiresPackages = { };
  private Builder builder;
  private LinuxConfig linuxConfig;

  public LinuxOsModule(final LinuxConfig linuxConfig) {
    this.linuxConfig = linuxConfig;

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
      LinuxKeys.class
    };
  }

  @Override
  public void build(Builder builder) {
    builder.withBean(LinuxConfig.class, linuxConfig);
    this.builder = builder;
    build_linux_LinuxKeys();
  }

  @DependencyMeta(
        type = "hydraulic.conveyor.linux.LinuxKeys",
        dependsOn = {
              "hydraulic.conveyor.config.views.AppConfig",
              "hydraulic.conveyor.config.views.LinuxConfig"
        }
    )
    protected void build_linux_LinuxKeys() {
      LinuxKeys$DI.build(builder);
    }

}
