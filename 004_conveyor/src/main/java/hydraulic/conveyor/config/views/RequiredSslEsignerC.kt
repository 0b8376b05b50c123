/*
 * Resolves a required String property eagerly, from a path built out of the property name with
 * leading underscores trimmed and then kebab-cased. A null result from ConfigReaders.read throws
 * ConfigException.Missing with the config origin and path. The value is then wrapped in
 * RequiredSslEsignerCValue, so later accesses never consult config.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class RequiredSslEsignerC<T, D : Any?>(
    private val config: Config
) : PropertyDelegateProvider<T?, ReadOnlyProperty<T, String>> {
    override operator fun provideDelegate(thisRef: T?, property: KProperty<*>): ReadOnlyProperty<T, String> {
        val rawPropertyName = property.name.trimStart('_')
        val configPath: String = rawPropertyName.toCasingStyle(CasingStyle.KEBAB_CASE)
        // The elvis throw makes the declared String non-null, so nothing downstream needs a null
        // check.
        val value: String = ConfigReaders.read(
            config,
            configPath,
            RequiredSslEsignerCType().getType()
        ) ?: throw ConfigException.Missing(config.origin(), configPath)
        return RequiredSslEsignerCValue(value)
    }
}
