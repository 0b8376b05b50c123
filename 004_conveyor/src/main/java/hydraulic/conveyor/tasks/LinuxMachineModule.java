package hydraulic.conveyor.tasks;

import dev.hydraulic.types.machines.CLibrary;
import dev.hydraulic.types.machines.LinuxMachine;

import hydraulic.conveyor.app.LinuxOsScope;
import hydraulic.conveyor.app.MachineScope;
import hydraulic.conveyor.tasks.linux.AptRepositoryTask;
import hydraulic.conveyor.tasks.linux.AptRepositoryTask$DI;
import hydraulic.conveyor.tasks.linux.DebianPackageTask;
import hydraulic.conveyor.tasks.linux.DebianPackageTask$DI;
import hydraulic.conveyor.tasks.linux.DebianServerPackageTask;
import hydraulic.conveyor.tasks.linux.DebianServerPackageTask$DI;
import hydraulic.conveyor.tasks.linux.DeploymentTask;
import hydraulic.conveyor.tasks.linux.DeploymentTask$DI;
import hydraulic.conveyor.tasks.linux.LinuxAppTask;
import hydraulic.conveyor.tasks.linux.LinuxAppTask$DI;
import hydraulic.conveyor.tasks.linux.LinuxConfigAccess;
import hydraulic.conveyor.tasks.linux.LinuxConfigAccess$DI;
import hydraulic.conveyor.tasks.linux.LinuxPackageContentsTask;
import hydraulic.conveyor.tasks.linux.LinuxPackageContentsTask$DI;
import hydraulic.conveyor.tasks.linux.LinuxPackageRootInputsTask;
import hydraulic.conveyor.tasks.linux.LinuxPackageRootInputsTask$DI;
import hydraulic.conveyor.tasks.linux.LinuxTarballContentsTask;
import hydraulic.conveyor.tasks.linux.LinuxTarballContentsTask$DI;

import io.avaje.inject.InjectModule;
import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.DependencyMeta;
import io.avaje.inject.spi.Generated;

/**
 * Generated class which defines the avaje module
 * and associated beans, factories, aspects ...
 */
@Generated(
  value = "io.avaje.inject.generator"
)
@InjectModule(
  requires = {MachineScope.class, CLibrary.class, LinuxMachine.class, LinuxOsScope.class},
  customScopeType = "hydraulic.conveyor.app.LinuxMachineScope"
)
public class LinuxMachineModule implements io.avaje.inject.spi.Module.Custom {

  private final Class<?>[] provides = new Class<?>[] {
  };

  private final Class<?>[] requires = new Class<?>[] {
    MachineScope.class
    ,CLibrary.class
    ,LinuxMachine.class
    ,LinuxOsScope.class
  };

  private final Class<?>[] requiresPackages = new Class<?>[] {
  };

  private io.avaje.inject.spi.Builder builder;

  private CLibrary clibrary;
  private LinuxMachine linuxMachine;

  public LinuxMachineModule(CLibrary clibrary, LinuxMachine linuxMachine) {
    this.clibrary = clibrary;
    this.linuxMachine = linuxMachine;
  }

  public Class<?>[] provides() {
    return provides;
  }

  public Class<?>[] requires() {
    return requires;
  }

  public Class<?>[] requiresPackages() {
    return requiresPackages;
  }

  @Override
  public Class<?>[] classes() {
    return new Class<?>[] {
      LinuxPackageRootInputsTask.class
      ,LinuxAppTask.class
      ,LinuxConfigAccess.class
      ,LinuxTarballContentsTask.class
      ,DebianPackageTask.class
      ,DebianServerPackageTask.class
      ,DeploymentTask.class
      ,LinuxPackageContentsTask.class
      ,LinuxTarballTask.class
      ,AptRepositoryTask.class
    };
  }

  public void build(io.avaje.inject.spi.Builder builder) {
      builder.withBean(CLibrary.class, clibrary);
      builder.withBean(LinuxMachine.class, linuxMachine);

    this.builder = builder;

    build_linux_LinuxPackageRootInputsTask();
    build_linux_LinuxAppTask();
    build_linux_LinuxConfigAccess_linux();
    build_linux_LinuxTarballContentsTask();
    build_linux_DebianPackageTask();
    build_linux_DebianServerPackageTask();
    build_linux_DeploymentTask();
    build_linux_LinuxPackageContentsTask();
    build_tasks_LinuxTarballTask();
    build_linux_AptRepositoryTask();
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.linux.LinuxPackageRootInputsTask",
    provides = {
      "hydraulic.conveyor.tasks.ConveyorLayoutTreeTask"
      ,"hydraulic.factory.config.AbstractLayoutTreeTask"
      ,"hydraulic.factory.tasks.cached.CachedTreeTask"
      ,"hydraulic.factory.tasks.cached.CachedBuildTask"
      ,"hydraulic.factory.tasks.cached.SummarizablePathTask"
      ,"hydraulic.factory.builds.Summarizable"
      ,"hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>"
      ,"hydraulic.factory.tasks.BuildTask"
      ,"hydraulic.factory.builds.Summarizable"
      ,"hydraulic.factory.tasks.BuildTaskWithResult<T>"
      ,"hydraulic.factory.tasks.BuildTask"
      ,"hydraulic.factory.builds.Summarizable"
      ,"hydraulic.factory.builds.Summarizable"
      ,"hydraulic.types.progress.Progress.Trackable"
      ,"hydraulic.factory.tasks.Gettable"
      ,"hydraulic.factory.tasks.cached.DiskCacheable<T>"
    },
    dependsOn = {
      "hydraulic.conveyor.app.ConveyorBuild"
      ,"hydraulic.conveyor.config.views.LinuxConfig"
      ,"dev.hydraulic.types.machines.LinuxMachine"
    }
  )
  protected void build_linux_LinuxPackageRootInputsTask() {
    LinuxPackageRootInputsTask$DI.build(builder);
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.linux.LinuxAppTask",
    provides = {
      "hydraulic.conveyor.tasks.ExecutableProgramDirectoryTask"
      ,"hydraulic.factory.tasks.cached.CachedBuildTask"
      ,"hydraulic.factory.tasks.BuildTaskWithResult<T>"
      ,"hydraulic.factory.tasks.BuildTask"
      ,"hydraulic.factory.builds.Summarizable"
      ,"hydraulic.factory.builds.Summarizable"
      ,"hydraulic.types.progress.Progress.Trackable"
      ,"hydraulic.factory.tasks.Gettable"
      ,"hydraulic.factory.tasks.cached.DiskCacheable<T>"
    },
    dependsOn = {
      "hydraulic.conveyor.app.ConveyorBuild"
      ,"hydraulic.conveyor.config.views.AppConfig"
      ,"dev.hydraulic.types.machines.LinuxMachine"
      ,"hydraulic.conveyor.tasks.BaseConfiguredInputsTask"
      ,"hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper"
      ,"hydraulic.conveyor.tasks.electron.ElectronTask"
    }
  )
  protected void build_linux_LinuxAppTask() {
    LinuxAppTask$DI.build(builder);
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.linux.LinuxConfigAccess",
    name = "linux",
    provides = {
      "hydraulic.conveyor.linux.LinuxPackageContentsBuilder.ConfigAccess"
    },
    dependsOn = {
      "hydraulic.conveyor.config.views.AppConfig"
      ,"hydraulic.conveyor.config.views.LinuxConfig"
      ,"dev.hydraulic.types.machines.Machine"
      ,"hydraulic.conveyor.linux.LinuxKeys"
    }
  )
  protected void build_linux_LinuxConfigAccess_linux() {
    LinuxConfigAccess$DI.build(builder);
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.linux.LinuxTarballContentsTask",
    provides = {
      "hydraulic.factory.tasks.cached.CachedTreeTask"
      ,"hydraulic.factory.tasks.cached.CachedBuildTask"
      ,"hydraulic.factory.tasks.cached.SummarizablePathTask"
      ,"hydraulic.factory.builds.Summarizable"
      ,"hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>"
      ,"hydraulic.factory.tasks.BuildTask"
      ,"hydraulic.factory.builds.Summarizable"
      ,"hydraulic.factory.tasks.BuildTaskWithResult<T>"
      ,"hydraulic.factory.tasks.BuildTask"
      ,"hydraulic.factory.builds.Summarizable"
      ,"hydraulic.factory.builds.Summarizable"
      ,"hydraulic.types.progress.Progress.Trackable"
      ,"hydraulic.factory.tasks.Gettable"
      ,"hydraulic.factory.tasks.cached.DiskCacheable<T>"
    },
    dependsOn = {
      "hydraulic.conveyor.app.ConveyorBuild"
      ,"hydraulic.conveyor.config.views.AppConfig"
      ,"hydraulic.conveyor.config.views.LinuxConfig"
      ,"hydraulic.conveyor.tasks.linux.LinuxAppTask"
      ,"hydraulic.conveyor.tasks.BaseConfiguredInputsTask"
      ,"dev.hydraulic.types.machines.Machine"
      ,"hydraulic.conveyor.linux.LinuxKeys"
      ,"hydraulic.conveyor.tasks.RenderedIconsTask"
    }
  )
  protected void build_linux_LinuxTarballContentsTask() {
    LinuxTarballContentsTask$DI.build(builder);
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.linux.DebianPackageTask",
    provides = {
      "hydraulic.conveyor.tasks.linux.AbstractDebianPackageTask"
      ,"hydraulic.factory.tasks.cached.CachedTreeTask"
      ,"hydraulic.factory.tasks.cached.CachedBuildTask"
      ,"hydraulic.conveyor.tasks.CanRequireSigningKey"
      ,"hydraulic.factory.tasks.BuildTask"
      ,"hydraulic.factory.tasks.cached.SummarizablePathTask"
      ,"hydraulic.factory.builds.Summarizable"
      ,"hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>"
      ,"hydraulic.factory.tasks.BuildTask"
      ,"hydraulic.factory.builds.Summarizable"
      ,"hydraulic.factory.tasks.BuildTaskWithResult<T>"
      ,"hydraulic.factory.tasks.BuildTask"
      ,"hydraulic.factory.builds.Summarizable"
      ,"hydraulic.factory.builds.Summarizable"
      ,"hydraulic.types.progress.Progress.Trackable"
      ,"hydraulic.factory.tasks.Gettable"
      ,"hydraulic.factory.tasks.cached.DiskCacheable<T>"
    },
    dependsOn = {
      "hydraulic.conveyor.app.ConveyorBuild"
      ,"hydraulic.conveyor.tasks.linux.LinuxAppTask"
      ,"dev.hydraulic.types.machines.LinuxMachine"
      ,"hydraulic.conveyor.linux.LinuxPackageContentsBuilder.ConfigAccess"
      ,"hydraulic.conveyor.tasks.RemoteSiteCheckTask"
      ,"hydraulic.conveyor.tasks.RenderedIconsTask"
      ,"hydraulic.conveyor.tasks.linux.LinuxPackageRootInputsTask"
    }
  )
  protected void build_linux_DebianPackageTask() {
    DebianPackageTask$DI.build(builder);
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.linux.DebianServerPackageTask",
    provides = {
      "hydraulic.conveyor.tasks.linux.AbstractDebianPackageTask"
      ,"hydraulic.factory.tasks.cached.CachedTreeTask"
      ,"hydraulic.factory.tasks.cached.CachedBuildTask"
      ,"hydraulic.factory.tasks.cached.SummarizablePathTask"
      ,"hydraulic.factory.builds.Summarizable"
      ,"hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>"
      ,"hydraulic.factory.tasks.BuildTask"
      ,"hydraulic.factory.builds.Summarizable"
      ,"hydraulic.factory.tasks.BuildTaskWithResult<T>"
      ,"hydraulic.factory.tasks.BuildTask"
      ,"hydraulic.factory.builds.Summarizable"
      ,"hydraulic.factory.builds.Summarizable"
      ,"hydraulic.types.progress.Progress.Trackable"
      ,"hydraulic.factory.tasks.Gettable"
      ,"hydraulic.factory.tasks.cached.DiskCacheable<T>"
    },
    dependsOn = {
      "hydraulic.conveyor.app.ConveyorBuild"
      ,"hydraulic.conveyor.tasks.linux.LinuxAppTask"
      ,"dev.hydraulic.types.machines.LinuxMachine"
      ,"hydraulic.conveyor.linux.LinuxPackageContentsBuilder.ConfigAccess"
      ,"hydraulic.conveyor.tasks.linux.LinuxPackageRootInputsTask"
    }
  )
  protected void build_linux_DebianServerPackageTask() {
    DebianServerPackageTask$DI.build(builder);
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.linux.DeploymentTask",
    provides = {
      "hydraulic.factory.tasks.BuildTask"
    },
    dependsOn = {
      "hydraulic.conveyor.config.views.AppConfig"
      ,"hydraulic.conveyor.tasks.linux.DebianServerPackageTask"
    }
  )
  protected void build_linux_DeploymentTask() {
    DeploymentTask$DI.build(builder);
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.linux.LinuxPackageContentsTask",
    provides = {
      "hydraulic.factory.tasks.cached.CachedTreeTask"
      ,"hydraulic.factory.tasks.cached.CachedBuildTask"
      ,"hydraulic.factory.tasks.cached.SummarizablePathTask"
      ,"hydraulic.factory.builds.Summarizable"
      ,"hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>"
      ,"hydraulic.factory.tasks.BuildTask"
      ,"hydraulic.factory.builds.Summarizable"
      ,"hydraulic.factory.tasks.BuildTaskWithResult<T>"
      ,"hydraulic.factory.tasks.BuildTask"
      ,"hydraulic.factory.builds.Summarizable"
      ,"hydraulic.factory.builds.Summarizable"
      ,"hydraulic.types.progress.Progress.Trackable"
      ,"hydraulic.factory.tasks.Gettable"
      ,"hydraulic.factory.tasks.cached.DiskCacheable<T>"
    },
    dependsOn = {
      "hydraulic.conveyor.app.ConveyorBuild"
      ,"hydraulic.conveyor.config.views.AppConfig"
      ,"hydraulic.conveyor.config.views.LinuxConfig"
      ,"hydraulic.conveyor.tasks.linux.LinuxAppTask"
      ,"dev.hydraulic.types.machines.Machine"
      ,"hydraulic.conveyor.linux.LinuxKeys"
      ,"hydraulic.conveyor.tasks.RenderedIconsTask"
      ,"hydraulic.conveyor.tasks.linux.LinuxPackageRootInputsTask"
    }
  )
  protected void build_linux_LinuxPackageContentsTask() {
    LinuxPackageContentsTask$DI.build(builder);
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.LinuxTarballTask",
    provides = {
      "hydraulic.factory.tasks.std.ArchiveTask"
      ,"hydraulic.factory.tasks.cached.CachedBuildTask"
      ,"hydraulic.factory.tasks.BuildTaskWithResult<T>"
      ,"hydraulic.factory.tasks.BuildTask"
      ,"hydraulic.factory.builds.Summarizable"
      ,"hydraulic.factory.builds.Summarizable"
      ,"hydraulic.types.progress.Progress.Trackable"
      ,"hydraulic.factory.tasks.Gettable"
      ,"hydraulic.factory.tasks.cached.DiskCacheable<T>"
    },
    dependsOn = {
      "hydraulic.conveyor.app.ConveyorBuild"
      ,"hydraulic.conveyor.config.views.AppConfig"
      ,"hydraulic.conveyor.tasks.linux.LinuxTarballContentsTask"
      ,"dev.hydraulic.types.machines.Machine"
    }
  )
  protected void build_tasks_LinuxTarballTask() {
    LinuxTarballTask$DI.build(builder);
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.linux.AptRepositoryTask",
    provides = {
      "hydraulic.factory.tasks.cached.CachedTreeTask"
      ,"hydraulic.factory.tasks.cached.CachedBuildTask"
      ,"hydraulic.factory.tasks.cached.SummarizablePathTask"
      ,"hydraulic.factory.builds.Summarizable"
      ,"hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>"
      ,"hydraulic.factory.tasks.BuildTask"
      ,"hydraulic.factory.builds.Summarizable"
      ,"hydraulic.factory.tasks.BuildTaskWithResult<T>"
      ,"hydraulic.factory.tasks.BuildTask"
      ,"hydraulic.factory.builds.Summarizable"
      ,"hydraulic.factory.builds.Summarizable"
      ,"hydraulic.types.progress.Progress.Trackable"
      ,"hydraulic.factory.tasks.Gettable"
      ,"hydraulic.factory.tasks.cached.DiskCacheable<T>"
    },
    dependsOn = {
      "hydraulic.conveyor.app.ConveyorBuild"
      ,"hydraulic.conveyor.linux.LinuxKeys"
      ,"hydraulic.conveyor.config.views.AppConfig"
      ,"hydraulic.conveyor.tasks.linux.DebianPackageTask"
      ,"hydraulic.conveyor.tasks.RemoteSiteCheckTask"
    }
  )
  protected void build_linux_AptRepositoryTask() {
    AptRepositoryTask$DI.build(builder);
  }

}
