package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigUtil
import com.typesafe.config.ConfigValue
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.net.URI
import java.nio.file.Path

/**
 * Reads config values as the Java types that views declare.
 */
object ConfigReaders {
    /**
     * Reads the value at [path] as [type], or returns null when the path is absent or set to null.
     *
     * Understood types: String, Boolean, Int, Long, Number, Path (a relative path is taken from the
     * folder of the file that set it, see [getFilePath]), URI, Config, ConfigObject, List or Set of
     * String, List of Config, ConfigObject or ConfigValue, Map of String to String (nested keys are
     * flattened to dotted names), enums (written as the constant's name or in kebab case, so
     * "ssh-deb" is `SSH_DEB`) and any class with a public constructor taking a [Config], which gets
     * the object at [path]. Wildcards such as `List<? extends String>` are read as their bound.
     *
     * @throws IllegalArgumentException if [type] is not one of these.
     */
    @JvmStatic
    fun <T> read(config: Config, path: String, type: Type): T? {
        // hasPath is false for a null value too, so an explicit null also returns null.
        if (!config.hasPath(path)) return null
        @Suppress("UNCHECKED_CAST")
        return convert(config, path, unwrap(type)) as T
    }

    /**
     * The string at [path] as a file path, see [getFilePath].
     */
    @JvmStatic
    fun getFilePath(config: Config, path: String): Path = getFilePath(config.getValue(path))

    /**
     * A string value as a file path. A relative path is resolved against the folder of the file
     * the value was written in; a value from no file (a string or command line) stays as written.
     */
    @JvmStatic
    fun getFilePath(value: ConfigValue): Path {
        // A non-string value fails with WrongType, which names the type actually found.
        val text = value.unwrapped() as? String
            ?: throw ConfigException.WrongType(value.origin(), "Expected a file path but found ${value.valueType()}")
        val path = Path.of(text)
        if (path.isAbsolute) return path
        val origin = value.origin()
        // A resource loaded by URL counts only with the file protocol. Any other origin leaves the
        // path relative to the working directory.
        val file = origin.filename() ?: origin.url()?.takeIf { it.protocol == "file" }?.let { Path.of(it.toURI()).toString() }
        // toAbsolutePath gives a bare file name a parent. For example, "app.conf" in /work setting
        // "icons/a.png" gives /work/icons/a.png.
        return file?.let { Path.of(it).toAbsolutePath().parent?.resolve(path) } ?: path
    }

    /**
     * Applies removal entries: an item written as [prefix] + X removes itself and every X from the
     * list. The remaining items keep their order.
     */
    @JvmStatic
    fun applyItemRemovalsPrefixedWith(items: List<String>, prefix: String): List<String> {
        // With prefix "-", the list ["a", "b", "-a", "a"] becomes ["b"]. A removal entry also
        // removes items that come before it.
        val removed = items.filter { it.startsWith(prefix) }.mapTo(HashSet()) { it.removePrefix(prefix) }
        return items.filter { !it.startsWith(prefix) && it !in removed }
    }

    private fun unwrap(type: Type): Type = if (type is WildcardType) unwrap(type.upperBounds[0]) else type

    /**
     * javaObjectType maps a primitive such as int to Integer, so both forms match the boxed cases
     * below.
     */
    private fun rawClass(type: Type): Class<*> = when (type) {
        is Class<*> -> type.kotlin.javaObjectType
        is ParameterizedType -> type.rawType as Class<*>
        else -> throw IllegalArgumentException("Can't read config values of type $type")
    }

    /**
     * A raw type with no arguments reads its elements as String.
     */
    private fun typeArgument(type: Type, index: Int): Class<*> =
        rawClass(unwrap((type as? ParameterizedType)?.actualTypeArguments?.get(index) ?: String::class.java))

    private fun convert(config: Config, path: String, type: Type): Any = when (val cls = rawClass(type)) {
        String::class.java -> config.getString(path)
        Boolean::class.javaObjectType -> config.getBoolean(path)
        Int::class.javaObjectType -> config.getInt(path)
        Long::class.javaObjectType -> config.getLong(path)
        Number::class.java -> config.getNumber(path)
        Path::class.java -> getFilePath(config, path)
        URI::class.java -> URI(config.getString(path))
        Config::class.java -> config.getConfig(path)
        ConfigObject::class.java -> config.getObject(path)
        List::class.java, Collection::class.java -> readList(config, path, type)
        // LinkedHashSet keeps the list order and drops duplicates.
        Set::class.java -> LinkedHashSet(readList(config, path, type))
        Map::class.java -> readStringMap(config, path, type)
        else -> if (cls.isEnum) readEnum(config, path, cls) else readView(config, path, cls)
    }

    private fun readList(config: Config, path: String, type: Type): List<*> = when (typeArgument(type, 0)) {
        String::class.java -> config.getStringList(path)
        Config::class.java -> config.getConfigList(path)
        ConfigObject::class.java -> config.getObjectList(path)
        ConfigValue::class.java -> config.getList(path)
        else -> throw IllegalArgumentException("Can't read config lists of type $type")
    }

    private fun readStringMap(config: Config, path: String, type: Type): Map<String, String> {
        require(typeArgument(type, 0) == String::class.java && typeArgument(type, 1) == String::class.java) {
            "Can't read config maps of type $type"
        }
        // entrySet gives leaf paths that may be quoted. Splitting and rejoining removes the
        // quotes, so "a.b".c becomes a.b.c.
        return config.getConfig(path).entrySet().associate { (key, value) ->
            ConfigUtil.splitPath(key).joinToString(".") to value.unwrapped().toString()
        }
    }

    private fun readEnum(config: Config, path: String, cls: Class<*>): Any {
        val text = config.getString(path)
        val constants = cls.enumConstants.map { it as Enum<*> }
        // For example, SSH_DEB becomes ssh-deb. The error message lists the constants in this
        // form.
        fun kebab(e: Enum<*>) = e.name.lowercase().replace('_', '-')
        return constants.firstOrNull { it.name == text || kebab(it) == text }
            ?: throw ConfigException.BadValue(config.getValue(path).origin(), path,
                "'$text' is not one of ${constants.joinToString { kebab(it) }}")
    }

    private fun readView(config: Config, path: String, cls: Class<*>): Any {
        val constructor = try {
            // Only public constructors are found.
            cls.getConstructor(Config::class.java)
        } catch (e: NoSuchMethodException) {
            throw IllegalArgumentException("Can't read config values of type ${cls.name}")
        }
        return try {
            constructor.newInstance(config.getConfig(path))
        } catch (e: InvocationTargetException) {
            // The cause is unwrapped so that the view's own exception, such as
            // ConfigException.Missing, reaches the caller.
            throw e.cause ?: e
        }
    }
}

/**
 * Reads the value at [path] as [type], or null when it is absent; see [ConfigReaders.read].
 */
fun <T> Config.read(path: String, type: Type): T? = ConfigReaders.read(this, path, type)
