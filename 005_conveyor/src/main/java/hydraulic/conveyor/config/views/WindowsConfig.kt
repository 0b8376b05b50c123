/*
 * Wraps a Windows packaging config section and exposes each setting as a typed property read
 * through hydraulic.config delegates, with some values converted as they are read. Nested classes
 * read their own sub-objects: manifest settings, store identity settings and update behaviour. The
 * signing key and certificate settings satisfy KeyConfig. The EXE manifest text is only final
 * after render inserts the chosen code page.
 */
package hydraulic.conveyor.config.views

import hydraulic.config.*
import com.typesafe.config.Config
import hydraulic.app.printables.PrintUtils
import hydraulic.config.ConfigReaders

class WindowsConfig(private val obj: Config) : KeyConfig {
    val overrideIcon by obj.req<Boolean>()
    val manifests by obj.req<Manifests>()
    val console by obj.opt<Boolean>(true)
    val store by obj.opt<StoreConfig>(true)
    val startOnLogin by obj.req<Boolean>()
    val sign by obj.req<Boolean>()
    override val signingKey by obj.req<String>()
    override val certificate by obj.req<String>()
    /**
     * The path form bypasses the delegate and reads the literal "signing-key" key through
     * ConfigReaders.
     */
    override val signingKeyAsPath get() = ConfigReaders.getFilePath(obj, "signing-key")
    override val certificateAsPath get() = ConfigReaders.getFilePath(obj, "certificate")
    override val signingKeyAlias by obj.opt<String>(true)
    /**
     * The shorthand "easy:digicert" becomes the DigiCert timestamp URL; any other string is used
     * unchanged.
     */
    val timestampingServer by obj.reqAndConvert { s: String -> if (s == "easy:digicert") "http://timestamp.digicert.com" else s }
    val updates: Updates? by obj.optAndConvert(::UpdatesImpl)
    /**
     * An absent key yields an empty list; each nested config becomes one FileAssociation.
     */
    val fileAssociations: List<FileAssociation> by obj.optAndConvertOr(emptyList()) { configs: List<Config> -> configs.map(::FileAssociation) }

    class Manifests(obj: Config) {
        val msix by obj.reqAndConvert(::MSIXConfig)
        val exe by obj.reqAndConvert(::EXEConfig)
        val validate by obj.req<Boolean>()

        class EXEConfig(obj: Config) {
            private val content by obj.req<String>()
            val codePage by obj.req<String>()

            // Inserts the active code page into the manifest unless the host's code page is requested.
            fun render() : String {
                // "host" returns the content untouched; "UTF-8" is inserted silently; any other
                // value warns first. If the marker is missing, replace leaves the content
                // unchanged.
                return when (val cp = codePage) {
                    "host" -> content
                    else -> {
                        if (cp != "UTF-8")
                            PrintUtils.printWarning("Code page '$cp' is only supported on Windows 11.")
                        content.replace("<!-- Code page insertion point -->", "<ws3:activeCodePage>$cp</ws3:activeCodePage>")
                    }
                }
            }

        }
    }

    class StoreConfig(obj: Config) {
        val identityName by obj.req<String>()
        val publisher by obj.req<String>()
        val publisherDisplayName by obj.opt<String>(true)
        val storeId by obj.opt<String>(true)
        val tenantId by obj.opt<String>(true)
        val clientId by obj.opt<String>(true)
        val clientSecret by obj.opt<String>(true)
    }

    interface Updates {
        val launchCheckFrequency: Int?
        val blockStart: Boolean
        /**
         * True only when the frequency is exactly 0 and blockStart is set; a null frequency gives
         * false.
         */
        val aggressive: Boolean
            get() = launchCheckFrequency == 0 && blockStart
    }

    class UpdatesImpl(obj: Config) : Updates {
        /**
         * Number.toInt truncates non-integers, so 2.7 becomes 2.
         */
        override val launchCheckFrequency by obj.optAndConvert { value: Number -> value.toInt() }
        override val blockStart by obj.req<Boolean>()
    }
}
