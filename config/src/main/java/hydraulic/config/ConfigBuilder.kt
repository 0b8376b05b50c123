package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigResolveOptions
import com.typesafe.config.ConfigValueFactory

/**
 * Collects values computed from a config; see [buildConfig].
 */
class ConfigBuilder(private val base: Config, private val description: String) {
    private var computed: Config = ConfigFactory.empty(description)
    /**
     * The cache is cleared by every put, so partial always includes every put value without being
     * resolved again for each derive.
     */
    private var cachedPartial: Config? = null

    /**
     * The base config with the values put so far laid over it, resolved as far as it can be.
     * Reading a value that still depends on an unresolved substitution throws
     * [com.typesafe.config.ConfigException.NotResolved].
     */
    val partial: Config
        get() = cachedPartial ?: computed.withFallback(base)
            .resolve(ConfigResolveOptions.defaults().setAllowUnresolved(true))
            .also { cachedPartial = it }

    /** The values put so far. */
    val result: Config get() = computed

    /**
     * Sets [path] to [value] (a string, number, boolean, list or map), with the builder's
     * description as its origin.
     */
    fun put(path: String, value: Any?) {
        // Config is immutable, so withValue returns a new object that replaces the old one.
        computed = computed.withValue(path, ConfigValueFactory.fromAnyRef(value, description))
        cachedPartial = null
    }

    /**
     * Sets [target] to [compute] applied to the string at this path. Nothing happens when
     * [target] already has a value (so the first derivation of a target wins), when this path has
     * none, or when [compute] returns null.
     *
     * @throws com.typesafe.config.ConfigException.NotResolved if a value needed is unresolved.
     */
    fun String.derive(target: String, compute: (String) -> String?) {
        // Reading partial lets a value put by an earlier derive feed a later one.
        val config = partial
        // The target is checked in partial, so a value from the base config wins over a derived
        // one.
        if (config.hasPath(target) || !config.hasPath(this)) return
        // A null from compute returns before put, leaving the target unset.
        put(target, compute(config.getString(this)) ?: return)
    }
}

/**
 * Runs [block] to compute values from this config and returns only those values, described as
 * [description]. The caller lays them under the config it wants them to fill in.
 */
fun Config.buildConfig(description: String, block: ConfigBuilder.() -> Unit): Config =
    ConfigBuilder(this, description).apply(block).result
