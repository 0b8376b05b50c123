/*
 * Supplies nullable String properties keyed by the property name without leading underscores, in
 * kebab-case. With preread, the value is read once when the delegate is created. Otherwise every
 * get reads the config again. Neither mode throws for a missing key; the property just returns
 * whatever read yields.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

import hydraulic.config.read
import hydraulic.kotlin.utils.TypeHolder
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle

import java.lang.reflect.Type

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptionalStringProvider(private val preread: Boolean, private val config: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String?>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, String?> {
        val name = property.name.trimStart('_')
        val confKey = name.toCasingStyle(CasingStyle.KEBAB_CASE)
        // When preread, the value is read once now; otherwise it is read on each access.
        return if (preread) {
            val value: String? = config.read(confKey, object : TypeHolder<String, Type>() {}.type)
            ReadOnlyProperty { _, _ -> value }
        } else {
            ReadOnlyProperty { _, _ -> config.read<String>(confKey, object : TypeHolder<String, Type>() {}.type) }
        }
    }
}
