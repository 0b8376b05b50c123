/*
 * Builds the delegate for a nullable key store or HSM driver property, deriving the config path
 * from the property's own name. With preread set, the value is read once, when the delegate is
 * created, and kept in OptionalKeyStoreValue. Otherwise OptionalKeyStoreLazy reads the same path
 * again on each access.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

public class OptionalKeyStore<T : Any?, D>(
    private val preread: Boolean,
    private val config: Config
) : PropertyDelegateProvider<T?, ReadOnlyProperty<T, SigningKeyConfig.KeyStoreOrHSMDriver?>> {
    override operator fun provideDelegate(
        thisRef: T?,
        property: KProperty<*>
    ): ReadOnlyProperty<T, SigningKeyConfig.KeyStoreOrHSMDriver?> {
        // Leading underscores are dropped, so "__keyStore" and "keyStore" resolve to the same
        // path, which is then passed through toCasingStyle with KEBAB_CASE.
        val rawPropertyName = property.name.trimStart('_')
        val configPath: String = rawPropertyName.toCasingStyle(CasingStyle.KEBAB_CASE)
        // An eager read happens while the owning property is being initialised, so a read failure
        // surfaces then rather than on first access.
        return if (preread) OptionalKeyStoreValue(
            ConfigReaders.read(
                config,
                configPath,
                OptionalKeyStoreType().getType()
            ) as SigningKeyConfig.KeyStoreOrHSMDriver?
        ) else {
            OptionalKeyStoreLazy(config, configPath)
        }
    }
}
