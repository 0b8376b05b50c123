/*
 * Builds the delegate for a nullable SSL esigner view property, taking the config path from the
 * property name. When preread is true, ConfigReaders.read runs once here and its result is wrapped
 * in OptionalSslEsignerValue. When it is false, OptionalSslEsignerLazy defers the read and repeats
 * it on each access.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

public class OptionalSslEsigner<T : Any?, D>(
    private val preread: Boolean,
    private val config: Config
) : PropertyDelegateProvider<T?, ReadOnlyProperty<T, SigningKeyConfig.SSLEsignerView?>> {
    override operator fun provideDelegate(
        thisRef: T?,
        property: KProperty<*>
    ): ReadOnlyProperty<T, SigningKeyConfig.SSLEsignerView?> {
        // Trimming leading underscores lets "_signer" map to the same path as "signer" before the
        // kebab-case conversion.
        val rawPropertyName = property.name.trimStart('_')
        val configPath: String = rawPropertyName.toCasingStyle(CasingStyle.KEBAB_CASE)
        // In this branch the cast to SSLEsignerView? is applied to the result of the one-time
        // read.
        return if (preread) OptionalSslEsignerValue(
            ConfigReaders.read(
                config,
                configPath,
                OptionalSslEsignerType().getType()
            ) as SigningKeyConfig.SSLEsignerView?
        ) else {
            OptionalSslEsignerLazy(config, configPath)
        }
    }
}
