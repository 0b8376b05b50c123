package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.*

/** The `app.linux` section. */
class LinuxConfig(private val obj: Config) {
    val prefix: String by obj.req()
    val installPath: String by obj.req()
    val compressionLevel: AppConfig.CompressionLevel by obj.req()
    val contactEmail: String by obj.req()
    val mainBinary: String? by obj.opt(preread = true)
    /** The Debian distribution whose package index gives the dependencies. */
    val distribution: String by obj.req()

    override fun toString(): String = ConfigUtilities.renderToFlatProperties(obj)
}

/** The `app.electron` section. */
class ElectronConfig(obj: Config) {
    /** Null when the app is not an Electron app. */
    val version: String? by obj.opt(preread = true)
    val downloadBaseURL: java.net.URI by obj.reqAndConvert { url: String -> java.net.URI(url.removeSuffix("/") + "/") }
}

/** The `app.http` section, for apps that serve HTTP. */
class HTTPServerConfig(private val obj: Config) {
    override fun toString(): String = ConfigUtilities.renderToFlatProperties(obj)
}
