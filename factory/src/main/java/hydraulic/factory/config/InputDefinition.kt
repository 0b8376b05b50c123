package hydraulic.factory.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigList
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import java.net.URI
import java.nio.file.Path

/**
 * One entry of an inputs list: a file, a glob, a directory, an archive or a URL whose contents are
 * laid out in a task's output. In config it is either a string, `source` or `source -> destination`,
 * or an object `{ from = source, to = destination, remap = [rules], optional = true }`.
 *
 * The destination is a path inside the output (its root by default); a destination ending in `/`
 * is a directory to put the source in, otherwise the source is renamed to it. Remap rules rename
 * (`a -> b`) or drop (`-pattern`) the files taken from a directory or archive. A missing optional
 * input is skipped. Relative paths resolve against [base], the directory of the config file that
 * set them (or the working directory).
 */
class InputDefinition(
    val from: String,
    val to: String? = null,
    val remap: List<String> = emptyList(),
    val optional: Boolean = false,
    val base: Path? = null,
) {
    /** Whether [from] is a URL rather than a path. */
    val isURL: Boolean get() = URL_PATTERN.containsMatchIn(from)

    /** Whether [from] is a path holding glob characters. */
    val isGlob: Boolean get() = !isURL && from.any { it in Remap.GLOB_CHARS }

    /** Whether [from] is a URL to download, i.e. one that isn't a `file:` URL. */
    val isDownload: Boolean get() = isURL && !from.startsWith("file:")

    /** The local path [from] names: the path of a `file:` URL, or [resolvePath]. */
    fun localPath(): Path = if (isURL) Path.of(URI(from)) else resolvePath()

    /** The local path [from] names, resolved against [base] (or [defaultBase], or the working directory). */
    fun resolvePath(defaultBase: Path? = null): Path =
        (base ?: defaultBase)?.resolve(from)?.normalize() ?: Path.of(from).toAbsolutePath().normalize()

    /**
     * The URLs this input reads from: the URL itself, or a file: URL for a path (resolved against
     * [base] when the input has none of its own). Globs are not expanded.
     */
    fun expandToURLs(base: Path?): List<URI> =
        if (isURL) listOf(URI(from)) else listOf(URI("file", null, resolvePath(base).toString().replace('\\', '/').let { if (it.startsWith("/")) it else "/$it" }, null))

    override fun toString() = buildString {
        append(from)
        if (to != null) append(" -> ").append(to)
        if (remap.isNotEmpty()) append(" remap ").append(remap)
        if (optional) append(" (optional)")
    }

    companion object {
        /**
         * The scheme must be at least two characters and be followed by `:/`, so a Windows drive
         * path such as `C:/x` or `C:\x` stays a path, and so does `file:x`.
         */
        private val URL_PATTERN = Regex("^[a-zA-Z][a-zA-Z0-9+.-]+:/")

        /** The inputs under [key], which may hold a list or a single entry; none if it's absent. */
        @JvmStatic
        fun fromConfig(key: String, config: Config): List<InputDefinition> {
            // An absent key is no inputs rather than an error.
            if (!config.hasPath(key)) return emptyList()
            val value = config.getValue(key)
            // A lone string or object counts as a one-entry list.
            val values = if (value is ConfigList) value.toList() else listOf(value)
            return values.map { parse(it) }
        }

        private fun parse(value: ConfigValue): InputDefinition {
            // Relative paths resolve against the directory of the config file that set this value.
            // A value with no file origin gets a null base, so it falls back to the default base
            // or the working directory.
            val base = value.origin().filename()?.let { Path.of(it).toAbsolutePath().parent }
            return when (value.valueType()) {
                ConfigValueType.STRING -> {
                    val text = value.unwrapped() as String
                    val (from, to) = splitArrow(text)
                    InputDefinition(from, to, base = base)
                }
                ConfigValueType.OBJECT -> {
                    val c = (value as ConfigObject).toConfig()
                    // An object's `from` may carry its own arrow, and an explicit `to` key
                    // overrides it.
                    val (from, arrowTo) = splitArrow(c.getString("from"))
                    InputDefinition(
                        from,
                        if (c.hasPath("to")) c.getString("to") else arrowTo,
                        if (c.hasPath("remap")) c.getStringList("remap") else emptyList(),
                        c.hasPath("optional") && c.getBoolean("optional"),
                        base
                    )
                }
                else -> throw ConfigException.WrongType(value.origin(), "An input must be a string or an object with a 'from' key, not ${value.valueType()}")
            }
        }

        private fun splitArrow(text: String): Pair<String, String?> {
            val i = text.indexOf(" -> ")
            // 4 is the length of " -> ".
            return if (i < 0) text.trim() to null else text.substring(0, i).trim() to text.substring(i + 4).trim()
        }
    }
}
