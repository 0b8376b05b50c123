/*
 * Resolves a required String property when its delegate is created. The path is the property name
 * without leading underscores, converted with KEBAB_CASE. A null read throws
 * ConfigException.Missing carrying the config origin and that path. The result is held in
 * RequiredSslEsignerAValue, so later accesses never consult config.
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

class RequiredSslEsignerA<T : Any?, D>(
    private val config: Config
) : PropertyDelegateProvider<T?, ReadOnlyProperty<T, String>> {
    override operator fun provideDelegate(thisRef: T?, property: KProperty<*>): ReadOnlyProperty<T, String> {
        val rawPropertyName = property.name.trimStart('_')
        val configPath: String = rawPropertyName.toCasingStyle(CasingStyle.KEBAB_CASE)
        // A missing value fails while the property is initialised, not on its first read.
        val value: String = ConfigReaders.read(
            config,
            configPath,
            RequiredSslEsignerAType().getType()
        ) ?: throw ConfigException.Missing(config.origin(), configPath)
        return RequiredSslEsignerAValue(value)
    }
}
