package hydraulic.conveyor.tasks

import com.typesafe.config.ConfigValueType
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.config.InputDefinition

/**
 * Brings in the icon files named by `app.<configSection>.icons`, or by `app.icons` when that key is
 * absent. The key holds files or globs, or an object `{ label, gradient }` describing the icon to
 * generate instead; without the key an icon labelled with the app's display name is generated.
 */
class FetchIconsTask(build: ConveyorBuild, appConfig: AppConfig, configSection: String) : ConveyorLayoutTreeTask(build) {
    /** The text drawn on a generated icon and its background gradient (null for a colour derived from the text). */
    data class GenerationOptions(val label: String, val gradient: String?)

    /** The icon [inputs] (null when none are configured) and how to generate an icon otherwise. */
    class IconDefinition(val inputs: List<InputDefinition>?, val generationOptions: GenerationOptions)

    /**
     * Keys are read relative to the `app` section, so `key` is "<configSection>.icons" or "icons".
     */
    val iconDefinition: IconDefinition = appConfig.outerConfig.getConfig("app").let { app ->
        val key = "$configSection.icons".takeIf { app.hasPath(it) } ?: "icons"
        val generated = GenerationOptions(appConfig.displayName, null)
        /**
         * Absence is checked first because reading a missing path from a Typesafe Config throws.
         */
        when {
            !app.hasPath(key) -> IconDefinition(null, generated)
            // The object form imports no files. A missing label falls back to the display name,
            // and a missing gradient stays null.
            app.getValue(key).valueType() == ConfigValueType.OBJECT -> app.getConfig(key).let { c ->
                IconDefinition(null, GenerationOptions(
                    if (c.hasPath("label")) c.getString("label") else generated.label,
                    if (c.hasPath("gradient")) c.getString("gradient") else null
                ))
            }
            else -> IconDefinition(InputDefinition.fromConfig(key, app), generated)
        }
    }

    /**
     * Imports are declared here, before the build fetches them.
     */
    override fun calculateImports() {
        // Icon keys that select nothing fall back to a generated icon rather than failing.
        zeroImportsAreAnError = false
        // With no inputs, nothing is imported and the icon is generated.
        iconDefinition.inputs?.let { importFromInputDefinitions(it) }
    }

    /** The fetched files' fingerprint plus the generation options, so a new label re-renders the icons. */
    override fun summarize(): String = super.summarize() + " " + iconDefinition.generationOptions
}
