/*
 * Presents app-wide config, macOS-specific config and signing keys as one read-only view. It holds
 * no state beyond the three injected objects, and every property is a getter that is recomputed on
 * each access. Only a few values are derived: the bundle folder name, signing availability and
 * Electron detection. toString builds a sectioned text report from these values.
 */
package hydraulic.conveyor.tasks.mac

import com.typesafe.config.ConfigObject

import dev.hydraulic.types.machines.CPUArchitecture

import hydraulic.config.ConfigUtilities
import hydraulic.conveyor.app.MacOsScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.MacConfig
import hydraulic.conveyor.mac.MacKeys
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.text.splitToLineSequence

import java.net.URI

@MacOsScope
class MacConfigAccess(val appConfig: AppConfig, private val mac: MacConfig, private val keys: MacKeys) {
    val displayName get() = appConfig.displayName
    /**
     * For example, a display name of "Foo" gives "Foo.app".
     */
    val appFolderName get() = "$displayName.app"
    val infoPlist: ConfigObject get() = mac.infoPlist
    val updateMode get() = mac.updates
    val sparkleOptions get() = mac.sparkleOptions
    val injectSparkleLoader get() = mac.injectSparkleLoader
    val baseURL: URI get() = appConfig.site.baseURL
    val rdnsName get() = appConfig.rdnsName
    val urlSchemes get() = appConfig.urlSchemes
    val fileAssociations get() = mac.fileAssociations
    val checkBinaryVersions get() = mac.checkBinaryVersions
    fun sparkleURL(cpu: CPUArchitecture) = appConfig.site.appcastURL(cpu).toString()
    val signingRequested get() = mac.sign
    /**
     * Signing is false whenever it is not requested. When it is requested, it also needs quick
     * notarization keys or a self-signed setup.
     */
    val signingAvailable get() = signingRequested && (keys.canNotarizeQuick || mac.isSelfSigned)
    /**
     * An app counts as Electron purely because the config sets an Electron version.
     */
    val isElectronApp get() = appConfig.electron.version != null

    /**
     * Every line of the template is trimmed, including lines from the embedded plist renders.
     * Summary lines whose condition is false become null and are dropped by listOfNotNull.
     */
    override fun toString(): String =
        """
            $appFolderName ${if (isElectronApp) "(Electron)" else ""}
            
            ${listOfNotNull(
                "Update checks: $updateMode",
                "Base URL: $baseURL",
                "Bundle ID: $rdnsName",
                if (injectSparkleLoader) "Injecting code into the binaries for loading sparkle." else null,
                if (urlSchemes.isNotEmpty()) "Handled URL schemes: ${urlSchemes.joinToString()}" else null,
                if (fileAssociations.isNotEmpty()) "File associations: ${fileAssociations.joinToString()}" else null,
                if (checkBinaryVersions) "Checking binary versions against Info.plist" else null
            ).joinToLines()}
                        
            ## Signing

            $signingDescription
            
            ## Info.plist
            
            ${ConfigUtilities.renderToFlatProperties(infoPlist.toConfig())}
           
            ## Entitlements.plist
            
            ${ConfigUtilities.renderToFlatProperties(entitlementsPList.toConfig())}
            
            ## Sparkle.plist
            
            ${ConfigUtilities.renderToFlatProperties(sparkleOptions.toConfig())}
        """.splitToLineSequence().joinToLines { it.trim() }

    private val signingDescription get() =
        if (signingRequested)
            """
                        Available: $signingAvailable
                        Self-signing: ${mac.isSelfSigned}
                        With key: ${keys.codeSigningKey?.summarize() ?: "<none>"}
                    """.trimIndent()
        else
            "Signing not requested."

    /**
     * Being a getter, it can be declared after toString and still be used there.
     */
    val entitlementsPList get() = mac.entitlementsPlist
}
