package hydraulic.conveyor.app;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

import java.lang.reflect.Type;

@Generated("io.avaje.inject.generator")
public class DummyWindowsClass$DI {
    public static void build(Builder builder) {
        if (builder.isAddBeanFor(
                new Type[]{DummyWindowsClass.class, WindowsOsScope.class}
            )
        ) {
            builder.register(new DummyWindowsClass());
        }
    }
}
