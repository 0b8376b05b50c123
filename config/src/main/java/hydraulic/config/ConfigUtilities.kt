package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigRenderOptions
import com.typesafe.config.ConfigValueType

/**
 * Renders configs as text.
 */
object ConfigUtilities {
    /**
     * The config as formatted JSON; unresolved substitutions are shown as written.
     */
    @JvmStatic
    fun getJson(config: Config): String =
        config.root().render(ConfigRenderOptions.concise().setFormatted(true).setJson(true))

    /**
     * One `dotted.key = value` line per leaf value, sorted by key, so equal configs give equal
     * text. Strings are written bare, other values as compact JSON.
     */
    @JvmStatic
    fun renderToFlatProperties(config: Config): String =
        config.entrySet().sortedBy { it.key }.joinToString("\n") { (key, value) ->
            val text = if (value.valueType() == ConfigValueType.STRING) value.unwrapped() as String
                else value.render(ConfigRenderOptions.concise())
            "$key = $text"
        }
}
