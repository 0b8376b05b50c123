package hydraulic.conveyor.app;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

import java.lang.reflect.Type;

@Generated("io.avaje.inject.generator")
public class DummyMacClass$DI {
    public static void build(Builder builder) {
        if (builder.isAddBeanFor(
                new Type[]{DummyMacClass.class, MacOsScope.class}
            )
        ) {
            builder.register(new DummyMacClass());
        }
    }
}
