/*
 * Returns a nullable value fixed at construction, unchanged on every access, ignoring the owner
 * and the property.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptionalAwsValue<T : Any?, out V>(
    private val `value`: V?
) : ReadOnlyProperty<T, V?> {
    override operator fun getValue(thisRef: T, property: KProperty<*>) = value
}
