/*
 * Turns a signing-key config value into a SigningKeyConfig and enforces that exactly one key
 * source is chosen. fromConfigValue takes either a string or an object. The string "derived"
 * selects a derived key, and any other string is read as a key store path with no password and an
 * empty driver config. An object is read through SigningConfigView, and its file entry is copied
 * into KeyStoreOrDriver. The init block checks that one source is set, and for object input its
 * failure is rethrown as a UserError.
 */
package hydraulic.conveyor.config.views

import hydraulic.config.*
import com.typesafe.config.Config
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import hydraulic.config.ConfigReaders
import hydraulic.utils.error.UserError
import java.nio.file.Files
import java.nio.file.Path

private const val SIGNING_KEY_CONFIG_ERROR_MESSAGE =
    "Exactly one of [derived, file, ssl-esigner, aws, digi-cert-one] must be set."

data class SigningKeyConfig(
    val derived: Boolean = false,
    val keyStoreOrDriver: KeyStoreOrDriver? = null,
    val sslEsigner: SSLEsignerView? = null,
    val aws: AWSView? = null,
    val digiCertOne: DigiCertONEView? = null
) {
    /**
     * Set once at construction. Because init allows only one source, this is true exactly when one
     * of sslEsigner, aws or digiCertOne is the chosen source.
     */
    val isCloudSigning: Boolean =
        (!derived && keyStoreOrDriver == null)

    init {
        // Counts the sources that are present. For example, derived = true together with a file
        // gives 2, so require throws IllegalArgumentException with the shared message.
        require(
            listOf(
                derived,
                keyStoreOrDriver != null,
                sslEsigner != null,
                aws != null,
                digiCertOne != null
            ).count { it } == 1
        ) { SIGNING_KEY_CONFIG_ERROR_MESSAGE }
    }

    /**
     * Gives "derived", the key path, or an empty string when a cloud service is the source.
     */
    override fun toString(): String {
        return buildString {
            if (derived) {
                append("derived")
            } else if (keyStoreOrDriver != null) {
                append(keyStoreOrDriver.path.toString())
            }
        }
    }

    // A native library in place of a key store file means the key is held by a hardware driver.
    val isHardwareKey
            :Boolean
        get() {
            val keyStoreOrDriver = keyStoreOrDriver ?: return false
            // A path that does not exist counts as not a hardware key, whatever its name.
            if (Files.notExists(keyStoreOrDriver.path)) {
                return false
            }
            // The name is lowercased and matched by substring, not suffix. So "libpkcs.SO.1"
            // counts as a native library.
            val fileName = keyStoreOrDriver.path.fileName.toString().lowercase()
            return (fileName.contains(".so")
                    || fileName.contains(".dylib")
                    || fileName.contains(".dll")
                    )
        }

    companion object {
        fun fromConfigValue(value: ConfigValue): SigningKeyConfig {
            return when (value.valueType()) {
                ConfigValueType.STRING -> {
                    // The value type is STRING in this branch, so the cast holds.
                    if (value.unwrapped() as String == "derived") SigningKeyConfig(
                        derived = true
                    ) else SigningKeyConfig(
                        keyStoreOrDriver = KeyStoreOrDriver(
                            ConfigReaders.getFilePath(
                                value
                            ),
                            null,
                            emptyMap()
                        )
                    )
                }

                ConfigValueType.OBJECT -> {
                    val config = (value as ConfigObject).toConfig()
                    val view = SigningConfigView(config)

                    // The init check throws IllegalArgumentException when zero or several sources
                    // are set. Here it becomes a UserError with the same message, and the cause is
                    // kept.
                    try {
                        return SigningKeyConfig(
                            derived = view.derived,
                            keyStoreOrDriver = KeyStoreOrDriver.fromView(view.file),
                            sslEsigner = view.sslEsigner,
                            aws = view.aws,
                            digiCertOne = view.digiCertOne
                        )
                    } catch (e: IllegalArgumentException) {
                        throw UserError(SIGNING_KEY_CONFIG_ERROR_MESSAGE, e)
                    }
                }

                else -> throw UserError("A signing-key must be either a string or an object")
            }
        }
    }

    /**
     * Holds a key store or driver entry. When built from a plain string, only path carries a
     * value.
     */
    data class KeyStoreOrDriver(
        val path: Path,
        val password: String?,
        val driverConfig: Map<String, String>
    ) {
        companion object {
            fun fromView(view: KeyStoreOrHSMDriver?): KeyStoreOrDriver? {
                if (view == null) return null
                return KeyStoreOrDriver(
                    path = view.path,
                    password = view.password,
                    driverConfig = view.driverConfig
                )
            }
        }
    }

    class SigningConfigView(obj: Config) {
        /**
         * Properties are read from obj through the delegates. derived falls back to false and the
         * other entries may be null.
         */
        val derived: Boolean by obj.optOr(default = false)
        val file: KeyStoreOrHSMDriver? by obj.opt()
        val sslEsigner: SSLEsignerView? by obj.opt()
        val aws: AWSView? by obj.opt()
        val digiCertOne: DigiCertONEView? by obj.opt()
    }

    class KeyStoreOrHSMDriver(obj: Config) {
        val path: Path by obj.req()
        val password: String? by obj.opt()
        val driverConfig: Map<String, String> by obj.optOr(default = emptyMap())
    }

    class SSLEsignerView(obj: Config) {
        val username: String by obj.req()
        val password: String by obj.req()
        val totpSecret: String by obj.req()
        val url: String? by obj.opt()
    }

    /**
     * This view and the other service views are passed into SigningKeyConfig unchanged.
     */
    class AWSView(obj: Config) {
        val region: String by obj.req()
        val accessKeyId: String by obj.req()
        val secretAccessKey: String by obj.req()
        val sessionToken: String? by obj.opt()
    }
    class DigiCertONEView(obj: Config) {
        val apiKey: String by obj.req()
        val authCertificate: Path by obj.req()
        val password: String by obj.req()
    }
}
