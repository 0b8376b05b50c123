/*
 * Supplies a required URI property keyed by the kebab-case property name with leading underscores
 * dropped. It reads once at initialization and throws ConfigException.Missing with the config
 * origin when read returns null.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException

import hydraulic.config.read
import hydraulic.kotlin.utils.TypeHolder
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle

import java.lang.reflect.Type
import java.net.URI

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class RequiredUriProvider(private val config: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, URI>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, URI> {
        val name = property.name.trimStart('_')
        val confKey = name.toCasingStyle(CasingStyle.KEBAB_CASE)
        val value: URI = config.read(confKey, object : TypeHolder<URI, Type>() {}.type) ?: throw ConfigException.Missing(config.origin(), confKey)
        return ReadOnlyProperty { _, _ -> value }
    }
}
