package hydraulic.conveyor.app;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

import java.lang.reflect.Type;

@Generated("io.avaje.inject.generator")
public class DummyLinuxClass$DI {
    public static void build(Builder builder) {
        if (builder.isAddBeanFor(
                new Type[]{DummyLinuxClass.class, LinuxOsScope.class}
            )
        ) {
            builder.register(new DummyLinuxClass());
        }
    }
}
