/*
 * Reads the nullable key store or HSM driver at path on every property access, with no caching.
 * Each access repeats the ConfigReaders lookup.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptionalKeyStoreLazy<T, out V>(
    private val config: Config,
    private val path: String
) : ReadOnlyProperty<T, V?> {
    override operator fun getValue(thisRef: T, property: KProperty<*>) =
        ConfigReaders.read(config, path, OptionalKeyStoreLazyType().getType()) as V?
}
