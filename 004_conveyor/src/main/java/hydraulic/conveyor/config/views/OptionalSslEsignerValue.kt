/*
 * Returns the nullable value captured when OptionalSslEsigner read config eagerly, identical on
 * every access.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptionalSslEsignerValue<T : Any?, out V>(
    private val `value`: V?
) : ReadOnlyProperty<T, V?> {
    override operator fun getValue(thisRef: T, property: KProperty<*>) = value
}
