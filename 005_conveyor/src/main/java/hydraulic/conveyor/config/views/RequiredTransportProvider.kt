/*
 * Supplies a required DeploymentTransport property, read and converted once when the owner
 * initializes it, keyed by the kebab-case property name.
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

class RequiredTransportProvider(private val config: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, DeployConfig.DeploymentTransport>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, DeployConfig.DeploymentTransport> {
        // Leading underscores are dropped before the property name becomes a kebab-case config key.
        val name = property.name.trimStart('_')
        val confKey = name.toCasingStyle(CasingStyle.KEBAB_CASE)
        // The anonymous TypeHolder passes the enum type to read; a null result throws
        // ConfigException.Missing carrying the config origin and key, so a missing key fails
        // construction of the owner.
        val value: DeployConfig.DeploymentTransport = config.read(confKey, object : TypeHolder<DeployConfig.DeploymentTransport, Type>() {}.type) ?: throw ConfigException.Missing(config.origin(), confKey)
        return ReadOnlyProperty { _, _ -> value }
    }
}
