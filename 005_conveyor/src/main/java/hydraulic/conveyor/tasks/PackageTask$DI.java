package hydraulic.conveyor.tasks;

import dev.hydraulic.types.machines.Machine;

import hydraulic.conveyor.app.ConveyorBuild;
import hydraulic.conveyor.app.MachineScope;
import hydraulic.factory.builds.Summarizable;
import hydraulic.factory.tasks.BuildTask;
import hydraulic.factory.tasks.BuildTaskWithResult;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;
import io.avaje.inject.spi.GenericType;

@Generated("io.avaje.inject.generator")
public class PackageTask$DI {

  public static final java.lang.reflect.Type TYPE_BuildTaskWithResultPath = new GenericType<BuildTaskWithResult<java.nio.file.Path>>(){}.type();

  public static void build(Builder builder) {
    if (builder.isAddBeanFor(PackageTask.class, TYPE_BuildTaskWithResultPath, BuildTask.class, Summarizable.class, MachineScope.class)) {
      builder.register(new PackageTask(
      	builder.get(Machine.class, "!machine"),
      	builder.get(ConveyorBuild.class, "!conveyorBuild")));
    }
  }
}
