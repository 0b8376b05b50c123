/*
 * Gives a typed view of the macOS section of a Typesafe Config, where each property is read
 * through the req, opt, optOr or optAndConvert delegates on the underlying Config. Signing
 * material is exposed through KeyConfig, both as raw strings and as file paths. File associations
 * may be written as plain strings or as objects, and both forms end up in one Mac-specific data
 * class.
 */
package hydraulic.conveyor.config.views

import hydraulic.config.*
import com.typesafe.config.Config
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import hydraulic.config.ConfigReaders
import hydraulic.factory.config.InputDefinition
import hydraulic.utils.error.UserError
import java.nio.file.Path

class MacConfig(private val obj: Config): KeyConfig {
    override val signingKey: String by obj.req()
    override val certificate: String by obj.req()
    /**
     * A getter, so the path is looked up again on every access rather than stored.
     */
    override val certificateAsPath: Path get() = obj.getFilePath("certificate")
    override val signingKeyAsPath: Path get() = obj.getFilePath("signing-key")
    override val signingKeyAlias: String? by obj.opt(preread = true)

    val infoPlist: ConfigObject by obj.req()
    val updates: AppConfig.UpdatesMode by obj.optOr(AppConfig.UpdatesMode.NONE, preread = true)
    val sign: Boolean by obj.req()
    val entitlementsPlist: ConfigObject by obj.req()
    val sparkleOptions: ConfigObject by obj.req()
    val checkBinaryVersions: Boolean by obj.req()
    /** How many earlier versions Sparkle deltas are made against; null for the default. */
    val deltas: Int? by obj.opt(preread = true)
    /**
     * Inner so it can read the outer obj; the property below constructs it with MacConfig, so both
     * architectures' extras are parsed eagerly then.
     */
    inner class BundleExtras {
        val amd64: List<InputDefinition> = InputDefinition.fromConfig("amd64.bundle-extras", obj)
        val aarch64: List<InputDefinition> = InputDefinition.fromConfig("aarch64.bundle-extras", obj)
    }
    val bundleExtras = BundleExtras()
    val injectSparkleLoader: Boolean by obj.req()
    val notarization : Notarization? by obj.opt(preread = true)

    class Notarization(obj: Config) {
        val appSpecificPassword: String by obj.req()
        val teamID: String by obj.req()
        val appleID: String by obj.req()
    }

    /**
     * A missing key yields an empty list; each element goes through
     * FileAssociation.fromConfigValue, so one bad entry fails the whole list.
     */
    val fileAssociations : List<FileAssociation> by obj.optAndConvertOr(emptyList()) { value: List<ConfigValue> ->
        value.map {cv -> FileAssociation.fromConfigValue(cv)}
    }

    data class FileAssociation(val extensions: List<String>, val mimeType: String?, val uti: String?) {

        companion object {
            /**
             * Objects take the Mac parser so uti is read; strings reuse the shared parser and get
             * a null uti; any other type, such as a number or list, throws UserError.
             */
            fun fromConfigValue(v: ConfigValue): MacConfig.FileAssociation {
                return if (v.valueType() == ConfigValueType.OBJECT) {
                    // Map can be converted to a Config directly.
                    val config = (v as ConfigObject).toConfig()
                    FileAssociationConfig(config).toMacData()
                } else if (v.valueType() == ConfigValueType.STRING) {
                    val fa = hydraulic.conveyor.config.views.FileAssociation.fromConfigValue(v)
                    MacConfig.FileAssociation(fa.extensions, fa.mimeType, null)
                } else {
                    throw UserError("A file association must be either a string or an object.")
                }
            }
        }

        /**
         * Inherits extensions and mimeType parsing from the shared config and adds an optional
         * uti, lowercased, so "Public.Data" becomes "public.data".
         */
        private class FileAssociationConfig(obj: Config): hydraulic.conveyor.config.views.FileAssociation.FileAssociationConfig(obj) {
            val uti: String? by obj.optAndConvert(String::lowercase)

            /**
             * Unqualified FileAssociation here resolves to the enclosing
             * MacConfig.FileAssociation, not the package-level class.
             */
            fun toMacData(): FileAssociation {
                return FileAssociation(extensions, mimeType, uti)
            }
        }
    }
}
