package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigOrigin
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.config.*
import hydraulic.cryptography.RootEntropy
import hydraulic.factory.config.InputDefinition
import hydraulic.utils.error.UserError
import java.net.URI

/**
 * The `app` section of the assembled config, with views on its subsections. [outerConfig] is the
 * whole config. [rootKey] supplies the root key `app.signing-key` names, and reports the passphrase
 * it was unlocked with (null if it wasn't encrypted).
 */
class AppConfig(val outerConfig: Config, private val rootKey: (String) -> Pair<RootEntropy, String?> = { error("No root key loader") }) {
    // Throws when the config has no app section.
    private val obj: Config = outerConfig.getConfig("app")

    val fsname: String by obj.req()
    val longFsname: String by obj.req()
    val longFsnameDir: String by obj.req()
    val displayName: String by obj.req()
    val vendor: String? by obj.opt(preread = true)
    val version: String by obj.req()
    val revision: Int by obj.req()
    val rdnsName: String by obj.req()
    // Read from the whole config, not from app.
    val compatibilityLevel: Int = outerConfig.getInt("conveyor.compatibility-level")
    val compressionLevel: CompressionLevel by obj.req()

    /** The machines to build for, from their ids such as "linux.amd64.glibc" (one id or a list). */
    val machines: Set<Machine> = obj.getValue("machines").unwrapped().let { ids ->
        (if (ids is List<*>) ids else listOf(ids)).map {
            // An id that doesn't parse is reported as the user's mistake.
            try { Machine.parse(it.toString()) } catch (e: IllegalArgumentException) { throw UserError(e) }
        }.toSortedSet()
    }
    val targetingMac: Boolean get() = machines.any { it.os == OperatingSystems.macOS }
    val targetingWindows: Boolean get() = machines.any { it.os == OperatingSystems.Windows }

    // The schemes are validated when the value is first read.
    val urlSchemes: List<String> by obj.reqAndConvert { schemes: List<String> -> schemes.also(UrlSchemeValidator) }

    val site: SiteConfig by obj.req()
    val mac: MacConfig? by obj.opt()
    val windows: WindowsConfig? by obj.opt()
    val linux: LinuxConfig? by obj.opt()
    val electron: ElectronConfig by obj.req()
    val jvm: JVMConfig by obj.req()
    val http: HTTPServerConfig by obj.req()
    val deploy: DeployConfig by obj.req()

    // The key is unlocked, and its passphrase asked for, at most once, on the first read of
    // signingKey or passphrase. If unlocking throws, the next read tries again.
    private val unlockedRootKey by lazy {
        UserError.verify(obj.hasPath("signing-key"), "Your config has no root key (app.signing-key). Run `conveyor keys generate` to make one.")
        rootKey(obj.getString("signing-key"))
    }

    /** The root key every derived key comes from. */
    val signingKey: RootEntropy get() = unlockedRootKey.first

    /** The passphrase the root key was unlocked with, which key stores and HSMs share. */
    val passphrase: String? get() = unlockedRootKey.second

    /** The inputs for [machine]: `app.inputs` plus those of its OS and of its OS and CPU. */
    fun inputsFor(machine: Machine): List<InputDefinition> = inputsFor(obj, machine, obj.origin()) ?: emptyList()

    class JVMConfig(obj: Config) {
        val modules: List<String> by obj.req()
        val stripDebugInfo: Boolean by obj.req()
        val extractNativeLibraries: Boolean by obj.req()
        val systemProperties: Map<String, String> by obj.optOr(emptyMap(), preread = true)
    }

    enum class UpdatesMode { NONE, BACKGROUND, AGGRESSIVE }

    enum class CompressionLevel { NONE, LOW, MEDIUM, HIGH }
}

/**
 * The inputs a config section gives [machine]: `inputs`, then `<os>.inputs`, then
 * `<os>.<cpu>.inputs`. Null when the section names none of them.
 */
fun inputsFor(section: Config, machine: Machine, origin: ConfigOrigin): List<InputDefinition>? {
    val keys = listOf("inputs", "${machine.os.identifier}.inputs", "${machine.os.identifier}.${machine.cpu.identifier}.inputs")
    // Null tells a section that names no inputs apart from one whose inputs are empty.
    if (keys.none { section.hasPath(it) }) return null
    // General inputs come first, then the OS's, then those of the OS and CPU.
    return keys.flatMap { InputDefinition.fromConfig(it, section) }
}
