package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.kotlin.utils.TypeHolder
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import java.lang.reflect.Type
import java.nio.file.Path
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

// Property delegates for config views. A property reads the key named after it in kebab case,
// with leading underscores dropped: `_teamID` reads "team-id". Values are converted as
// ConfigReaders.read describes.

/**
 * The config key a view property reads.
 */
@PublishedApi
internal fun configKeyOf(property: KProperty<*>): String =
    property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)

/**
 * The delegate of a view property: [reader] gets the property's config key and is run once when
 * the delegate is created if [preread], otherwise on every access.
 */
@PublishedApi
internal fun <T> Config.keyDelegate(preread: Boolean, reader: (String) -> T): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, T>> =
    PropertyDelegateProvider { _, property ->
        val key = configKeyOf(property)
        // Reading at creation makes a missing required key fail when the owning view is built, not
        // on first access.
        if (preread) {
            val value = reader(key)
            ReadOnlyProperty { _, _ -> value }
        } else {
            // This branch reads the config again on every access.
            ReadOnlyProperty { _, _ -> reader(key) }
        }
    }

/**
 * A required value, read when the delegate is created.
 *
 * @throws ConfigException.Missing at creation if the key is absent or null.
 */
inline fun <reified V> Config.req(): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, V>> {
    // The anonymous subclass lets the full generic type, such as List<String>, be taken from its
    // supertype rather than the erased List.
    val type = object : TypeHolder<V, Type>() {}.type
    // read returns null both for an absent key and for one set to null, so both count as missing.
    return keyDelegate(preread = true) { key -> read<V>(key, type) ?: throw ConfigException.Missing(origin(), key) }
}

/**
 * An optional value, null when absent. With [preread] it is read once when the delegate is
 * created, otherwise the config is read again on every access.
 */
inline fun <reified V> Config.opt(preread: Boolean = false): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, V?>> {
    val type = object : TypeHolder<V, Type>() {}.type
    return keyDelegate(preread) { key -> read<V>(key, type) }
}

/**
 * An optional value that is [default] when absent; read like [opt].
 */
inline fun <reified V> Config.optOr(default: V, preread: Boolean = false): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, V>> {
    val type = object : TypeHolder<V, Type>() {}.type
    // The default also replaces an explicit null.
    return keyDelegate(preread) { key -> read<V>(key, type) ?: default }
}

/**
 * A required value read as [I] and passed through [convert], both when the delegate is created.
 *
 * @throws ConfigException.Missing at creation if the key is absent or null.
 */
inline fun <reified I, O> Config.reqAndConvert(noinline convert: (I) -> O): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, O>> {
    val type = object : TypeHolder<I, Type>() {}.type
    // convert runs once, at creation, so its exceptions surface when the view is built.
    return keyDelegate(preread = true) { key -> convert(read<I>(key, type) ?: throw ConfigException.Missing(origin(), key)) }
}

/**
 * An optional value read as [I] and passed through [convert] on every access; null when absent.
 */
inline fun <reified I, O> Config.optAndConvert(noinline convert: (I) -> O): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, O?>> {
    val type = object : TypeHolder<I, Type>() {}.type
    // convert is skipped when the value is absent and runs again on every access.
    return keyDelegate(preread = false) { key -> read<I>(key, type)?.let(convert) }
}

/**
 * An optional value read as [I] and passed through [convert] on every access; [default] when
 * absent.
 */
inline fun <reified I, O> Config.optAndConvertOr(default: O, noinline convert: (I) -> O): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, O>> {
    val type = object : TypeHolder<I, Type>() {}.type
    // The default is returned as is, without being passed through convert.
    return keyDelegate(preread = false) { key -> read<I>(key, type)?.let(convert) ?: default }
}

/**
 * The string at [path] as a file path, relative paths taken from the folder of the file that set
 * it; see [ConfigReaders.getFilePath].
 */
fun Config.getFilePath(path: String): Path = ConfigReaders.getFilePath(this, path)
