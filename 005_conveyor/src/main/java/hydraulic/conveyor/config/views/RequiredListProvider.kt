/*
 * Supplies a required List<String> property, read once when the owning object initializes the
 * property. The config key is the kebab-case form of the property name.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException

import hydraulic.config.read
import hydraulic.kotlin.utils.TypeHolder
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle

import java.lang.reflect.Type

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class RequiredListProvider(private val config: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, List<String>>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, List<String>> {
        // Leading underscores are dropped before the property name becomes a kebab-case config key.
        val name = property.name.trimStart('_')
        val confKey = name.toCasingStyle(CasingStyle.KEBAB_CASE)
        // A null from read becomes ConfigException.Missing with the config's origin, so a missing
        // key fails construction of the owner instead of a later access.
        val value: List<String> = config.read(confKey, object : TypeHolder<List<String>, Type>() {}.type) ?: throw ConfigException.Missing(config.origin(), confKey)
        return ReadOnlyProperty { _, _ -> value }
    }
}
