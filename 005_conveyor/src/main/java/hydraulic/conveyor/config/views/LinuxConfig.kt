package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import dev.hydraulic.types.machines.Machine
import hydraulic.config.*
import hydraulic.factory.config.InputDefinition

/** The `app.linux` section. */
class LinuxConfig(private val obj: Config) {
    val prefix: String by obj.req()
    val installPath: String by obj.req()
    val compressionLevel: AppConfig.CompressionLevel by obj.req()
    val contactEmail: String by obj.req()
    /**
     * May be unset here; only building the main program's path requires it.
     */
    val mainBinary: String? by obj.opt(preread = true)
    /** The Debian distribution whose package index gives the dependencies. */
    val distribution: String by obj.req()
    /** Links the packages make, "link -> target"; a relative link is in the install path. */
    val symlinks: List<String> by obj.req()
    /** The folder in /var/lib a server package keeps its state in. */
    val varLibDir: String by obj.req()

    /** The files [machine]'s packages put at the filesystem root: `root-inputs` and `<cpu>.root-inputs`. */
    fun rootInputsFor(machine: Machine): List<InputDefinition> =
        listOf("root-inputs", "${machine.cpu.identifier}.root-inputs").flatMap { InputDefinition.fromConfig(it, obj) }

    /**
     * Renders every key of the section, so all of it shows in logs and diagnostics.
     */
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
