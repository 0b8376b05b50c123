/*
 * Returns the value fixed at construction on every access, ignoring the owner object and property.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class RequiredSslEsignerBValue<T : Any?, out V : Any?>(
    private val `value`: V
) : ReadOnlyProperty<T, V> {
    override operator fun getValue(thisRef: T, property: KProperty<*>) = value
}
