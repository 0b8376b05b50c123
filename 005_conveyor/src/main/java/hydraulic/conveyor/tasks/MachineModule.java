package hydraulic.conveyor.tasks;

import dev.hydraulic.types.machines.CPUArchitecture;
import dev.hydraulic.types.machines.Machine;
import dev.hydraulic.types.machines.OperatingSystem;

import hydraulic.conveyor.app.BaseScope;
import hydraulic.conveyor.tasks.electron.ElectronTask;
import hydraulic.conveyor.tasks.electron.ElectronTask$DI;
import hydraulic.conveyor.tasks.jvm.DevJDKTask;
import hydraulic.conveyor.tasks.jvm.DevJDKTask$DI;
import hydraulic.conveyor.tasks.jvm.JDKInputsTask;
import hydraulic.conveyor.tasks.jvm.JDKInputsTask$DI;
import hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper;
import hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper$DI;
import hydraulic.conveyor.tasks.jvm.JVMTask;
import hydraulic.conveyor.tasks.jvm.JVMTask$DI;
import hydraulic.conveyor.tasks.jvm.LinkerJDKTask;
import hydraulic.conveyor.tasks.jvm.LinkerJDKTask$DI;
import hydraulic.conveyor.tasks.jvm.ProcessedJarsTask;
import hydraulic.conveyor.tasks.jvm.ProcessedJarsTask$DI;
import hydraulic.conveyor.tasks.mac.SigningInfoPlistTask;
import hydraulic.conveyor.tasks.mac.SigningInfoPlistTask$DI;

import io.avaje.inject.InjectModule;
import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.DependencyMeta;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
@InjectModule(
  requires = { BaseScope.class, Machine.class, OperatingSystem.class, CPUArchitecture.class },
  customScopeType = "hydraulic.conveyor.app.MachineScope"
)
public class MachineModule implements io.avaje.inject.spi.Module.Custom {
  private final Class<?>[] provides = {};
  private final Class<?>[] requires = {
      BaseScope.class,
      dev.hydraulic.types.machines.Machine.class, 
      dev.hydraulic.types.machines.OperatingSystem.class, 
      dev.hydraulic.types.machines.CPUArchitecture.class
    };
  private final Class<?>[] requiresPackages = {};
  private Builder builder;
  
  private dev.hydraulic.types.machines.Machine machine;
  private dev.hydraulic.types.machines.OperatingSystem operatingSystem;
  private dev.hydraulic.types.machines.CPUArchitecture cpuarchitecture;
  
  public MachineModule(dev.hydraulic.types.machines.Machine machine, dev.hydraulic.types.machines.OperatingSystem operatingSystem, dev.hydraulic.types.machines.CPUArchitecture cpuarchitecture) {
    this.machine = machine;
    this.operatingSystem = operatingSystem;
    this.cpuarchitecture = cpuarchitecture;
  }
  
  @Override public Class<?>[] provides() { return provides; }
  @Override public Class<?>[] requires() { return requires; }
  @Override public Class<?>[] requiresPackages() { return requiresPackages; }
  
  @Override public Class<?>[] classes() {
    return new Class<?>[] {
      JDKInputsTask.class, 
      BaseConfiguredInputsTask.class, 
      ElectronTask.class, 
      PackageTask.class, 
      AppTypeHelper.class, 
      LinkerJDKTask.class, 
      SigningInfoPlistTask.class, 
      ProcessedJarsTask.class, 
      JVMTask.class, 
      DevJDKTask.class, 
      JVMAppTaskHelper.class
    };
  }
  @Override public void build(Builder builder) {
    this.builder = builder;
    builder.withBean(dev.hydraulic.types.machines.Machine.class, machine);
    
    builder.withBean(dev.hydraulic.types.machines.OperatingSystem.class, operatingSystem);
    
    builder.withBean(dev.hydraulic.types.machines.CPUArchitecture.class, cpuarchitecture);
    
    build_jvm_JDKInputsTask();
    build_tasks_BaseConfiguredInputsTask();
    build_electron_ElectronTask();
    build_tasks_PackageTask();
    build_tasks_AppTypeHelper();
    build_jvm_LinkerJDKTask();
    build_mac_SigningInfoPlistTask();
    build_jvm_ProcessedJarsTask();
    build_jvm_JVMTask();
    build_jvm_DevJDKTask();
    build_jvm_JVMAppTaskHelper();
  }
  
  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.jvm.JDKInputsTask",
    provides = {
      "hydraulic.conveyor.tasks.ConveyorLayoutTreeTask", 
      "hydraulic.factory.config.AbstractLayoutTreeTask", 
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
      "dev.hydraulic.types.machines.Machine", 
      "hydraulic.conveyor.config.views.AppConfig"
    }
  )
  protected void build_jvm_JDKInputsTask() {
    JDKInputsTask$DI.build(builder);
  }
  
  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.BaseConfiguredInputsTask",
    provides = {
      "hydraulic.conveyor.tasks.ConveyorLayoutTreeTask", 
      "hydraulic.factory.config.AbstractLayoutTreeTask", 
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
      "dev.hydraulic.types.machines.Machine"
    }
  )
  protected void build_tasks_BaseConfiguredInputsTask() {
    BaseConfiguredInputsTask$DI.build(builder);
  }
  
  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.electron.ElectronTask",
    provides = {
      "hydraulic.conveyor.tasks.ConveyorLayoutTreeTask", 
      "hydraulic.factory.config.AbstractLayoutTreeTask", 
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
      "dev.hydraulic.types.machines.Machine", 
      "hydraulic.conveyor.config.views.AppConfig", 
      "hydraulic.conveyor.tasks.BaseConfiguredInputsTask"
    }
  )
  protected void build_electron_ElectronTask() {
    ElectronTask$DI.build(builder);
  }
  
  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.PackageTask",
    provides = {
      "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>", 
      "hydraulic.factory.tasks.BuildTask", 
      "hydraulic.factory.builds.Summarizable"
    },
    dependsOn = {
      "dev.hydraulic.types.machines.Machine", 
      "hydraulic.conveyor.app.ConveyorBuild"
    }
  )
  protected void build_tasks_PackageTask() {
    PackageTask$DI.build(builder);
  }
  
  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.AppTypeHelper",
    dependsOn = {"hydraulic.conveyor.config.views.AppConfig", "hydraulic.conveyor.tasks.jvm.JDKInputsTask"}
  )
  protected void build_tasks_AppTypeHelper() {
    AppTypeHelper$DI.build(builder);
  }
  
  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.jvm.LinkerJDKTask",
    provides = {
      "hydraulic.factory.tasks.cached.CachedBuildTask", 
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
      "hydraulic.conveyor.tasks.jvm.JDKInputsTask"
    }
  )
  protected void build_jvm_LinkerJDKTask() {
    LinkerJDKTask$DI.build(builder);
  }
  
  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.mac.SigningInfoPlistTask",
    provides = {
      "hydraulic.factory.tasks.cached.CachedBuildTask", 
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
      "hydraulic.conveyor.tasks.AppTypeHelper", 
      "hydraulic.conveyor.tasks.BaseConfiguredInputsTask", 
      "dev.hydraulic.types.machines.CPUArchitecture"
    }
  )
  protected void build_mac_SigningInfoPlistTask() {
    SigningInfoPlistTask$DI.build(builder);
  }
  
  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.jvm.ProcessedJarsTask",
    provides = {
      "hydraulic.factory.tasks.cached.CachedBuildTask", 
      "hydraulic.conveyor.tasks.CanRequireSigningKey", 
      "hydraulic.factory.tasks.BuildTask", 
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
      "hydraulic.conveyor.tasks.BaseConfiguredInputsTask", 
      "hydraulic.conveyor.tasks.jvm.JDKInputsTask", 
      "hydraulic.conveyor.tasks.jvm.LinkerJDKTask", 
      "hydraulic.conveyor.config.views.AppConfig", 
      "hydraulic.conveyor.mac.MacKeys", 
      "hydraulic.conveyor.tasks.mac.SigningInfoPlistTask", 
      "hydraulic.conveyor.win.WindowsSigner", 
      "dev.hydraulic.types.machines.Machine"
    }
  )
  protected void build_jvm_ProcessedJarsTask() {
    ProcessedJarsTask$DI.build(builder);
  }
  
  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.jvm.JVMTask",
    provides = {
      "hydraulic.factory.tasks.cached.CachedBuildTask", 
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
      "hydraulic.conveyor.tasks.jvm.LinkerJDKTask", 
      "hydraulic.conveyor.tasks.jvm.JDKInputsTask", 
      "dev.hydraulic.types.machines.Machine", 
      "hydraulic.conveyor.tasks.jvm.ProcessedJarsTask"
    }
  )
  protected void build_jvm_JVMTask() {
    JVMTask$DI.build(builder);
  }
  
  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.jvm.DevJDKTask",
    provides = {
      "hydraulic.factory.tasks.cached.CachedBuildTask", 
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
      "hydraulic.conveyor.tasks.jvm.LinkerJDKTask", 
      "dev.hydraulic.types.machines.Machine", 
      "hydraulic.conveyor.tasks.jvm.ProcessedJarsTask", 
      "hydraulic.conveyor.tasks.jvm.JDKInputsTask"
    }
  )
  protected void build_jvm_DevJDKTask() {
    DevJDKTask$DI.build(builder);
  }
  
  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper",
    dependsOn = {
      "hydraulic.conveyor.app.ConveyorBuild", 
      "dev.hydraulic.types.machines.Machine", 
      "hydraulic.conveyor.config.views.AppConfig", 
      "hydraulic.conveyor.tasks.BaseConfiguredInputsTask", 
      "hydraulic.conveyor.tasks.jvm.JVMTask", 
      "hydraulic.conveyor.tasks.jvm.ProcessedJarsTask", 
      "hydraulic.conveyor.tasks.jvm.JDKInputsTask"
    }
  )
  protected void build_jvm_JVMAppTaskHelper() {
    JVMAppTaskHelper$DI.build(builder);
  }
}
