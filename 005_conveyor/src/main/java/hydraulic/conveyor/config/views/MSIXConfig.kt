/*
 * Exposes MSIX packaging settings from a Typesafe Config as typed properties, each delegated to a
 * lookup on that config. Nullable properties may be absent, optOr properties fall back to the
 * value they are given, and a few values are cleaned or converted as they are read.
 */
package hydraulic.conveyor.config.views

import hydraulic.config.*
import com.typesafe.config.Config
import dev.hydraulic.types.machines.CPUArchitecture
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.joinWithCasingStyle
import hydraulic.kotlin.utils.text.splitByStyle

class MSIXConfig(config: Config) {
    /**
     * Upper-casing the text lets lower-case input match an enum constant name, and a name with no
     * matching constant makes valueOf throw IllegalArgumentException.
     */
    val cpu: CPUArchitecture? by config.optAndConvert { s: String -> CPUArchitecture.valueOf(s.uppercase()) }
    /**
     * Keeps only ASCII letters, digits, hyphens and dots, so "My App_1" becomes "MyApp1".
     */
    val identityName: String by config.reqAndConvert { s: String -> s.replace(Regex("[^-.A-Za-z0-9]"), "") }
    /**
     * Strings that are not kebab-case pass through unchanged.
     */
    val applicationId: String by config.reqAndConvert { s: String -> if (CasingStyle.KEBAB_CASE.match(s)) s.splitByStyle(CasingStyle.KEBAB_CASE).joinWithCasingStyle(CasingStyle.PASCAL_CASE) else s } // kebab-case ids are converted to pascal case
    val versionQuad: String by config.req()
    val displayName: String by config.req()
    val description: String? by config.opt()
    val vendor: String? by config.opt()
    val minVersion: String by config.req()
    val maxVersionTested: String by config.req()
    val languages: Set<String> by config.req()
    val capabilities: Set<String> by config.req()
    val extensionsXML: String? by config.opt()
    val additionalPropertiesXML: String? by config.opt()
    val virtualization: Virtualization? by config.opt()
    val backgroundColor : String by config.req()
    val codePage: String by config.req()
    val mimeTypes: Config by config.req()
    val namespaces: Map<String, String> by config.req()
    val ignorableNamespaces: List<String> by config.req()
    val content: String? by config.opt()
    /**
     * An absent value yields an empty string rather than null.
     */
    val dependencies: String by config.optOr("")
    val appendPublisherIdToAppinstaller: Boolean? by config.opt()
    val useUpdateEscapeHatch: Boolean by config.optOr(false)

    class Virtualization(obj: Config) {
        // An absent key yields an empty list.
        val excludedDirectories: List<String> by obj.optOr(emptyList())
    }
}
