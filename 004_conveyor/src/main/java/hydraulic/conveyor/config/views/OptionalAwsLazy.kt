/*
 * Supplies a nullable AWS signing view as a delegated property, calling ConfigReaders.read at the
 * fixed path on every access with the type from OptionalAwsLazyType.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptionalAwsLazy<T, out V>(
    private val config: Config,
    private val path: String
) : ReadOnlyProperty<T, V?> {
    override operator fun getValue(thisRef: T, property: KProperty<*>) =
        ConfigReaders.read(config, path, OptionalAwsLazyType().getType()) as V?
}
