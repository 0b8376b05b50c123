/*
 * Fills in app config defaults by layering the user's config over the static defaults, plus legacy
 * defaults below compatibility level 7, and then computing any keys still missing. The computed
 * keys include fsname, version, machines, names, site URLs, reverse-DNS name and the Windows
 * version quad. Name and version are parsed from the file name of the first input when they are
 * not given. The computed values form a separate config that only fills gaps, and everything is
 * resolved once at the end. Unresolved substitutions met while computing become a UserError
 * listing suggested actions.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigOrigin
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigValueFactory

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems

import hydraulic.app.printables.PrintUtils
import hydraulic.config.ConfigAssembler
import hydraulic.config.ConfigBuilder
import hydraulic.config.ConfigUtilities
import hydraulic.config.buildConfig
import hydraulic.conveyor.app.Conveyor
import hydraulic.factory.config.InputDefinition
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.UserInput
import hydraulic.utils.os.OperatingSystemPaths

import java.nio.file.Paths
import java.util.Locale
import java.util.SortedSet

import kotlin.text.titlecase

import org.tinylog.kotlin.Logger

/**
 * Host suffix that marks an S3 bucket URL; removing it from the host leaves the bucket name used
 * in the s3: copy-to value.
 */
const val S3_SUFFIX = ".s3.amazonaws.com"

/**
 * origin is passed to inputsFor when finding which machines have inputs; a compatibilityLevel
 * below 7 selects the legacy defaults.
 */
class AppConfigAssembler(
    private val origin: ConfigOrigin,
    private val compatibilityLevel: Int
) : ConfigAssembler {
    /**
     * Example: "my_app-2.0.zip" splits into ["my","app","2.0.zip"], so the name is "my-app"
     * (underscores become dashes) and the rest "2.0.zip" gives the digit-led pieces "2","0", so
     * the version is "2.0"; "app-1.2.3.tar.gz" gives ("app", "1.2.3").
     */
    private fun extractNameAndVersionFromFileName(fileName: String): Pair<String, String?>? {
        try {
            val dashParts = fileName
                // Split on dash and underscore separators.
                .split('-', '_')

            // Without any dash or underscore there is no version; the name is everything up to the first dot.
            if (dashParts.size == 1)
                // Example: "app.jar" gives ("app", null), so a name is usable but the version has
                // to come from elsewhere.
                return dashParts[0].split('.').first() to null

            // The parts before the first one that starts with a digit form the name.
            // An empty part, or no part starting with a digit, makes this throw.
            val nameParts = dashParts.takeWhile { !it[0].isDigit() }
            val rest = dashParts.drop(nameParts.size).joinToString("-")
            // Walk over the remaining parts and accumulate them as long as they happen to start with a digit.
            val version = rest.split('.').takeWhile { it[0].isDigit() }.joinToString(".")
            return nameParts.joinToString("-") to version
        } catch (e: Exception) {
            Logger.debug { "Couldn't extract name and version from file name: $fileName (${e.message})" }
            // A null result means the file name couldn't be parsed; rejectUnparseableFirstFile
            // turns it into a UserError only when a value is actually needed.
            return null
        }
    }

    // Turn "istio.1.2.3.tar.gz" into "Istio".
    fun fsNameToDisplayName(fsName: String) =
        fsName.split('-', '.').takeWhile { !it[0].isDigit() }.joinToString(" ") { part ->
            part.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
        }

    /**
     * The legacy text is parsed without resolving, so its substitutions are filled only by the
     * final resolve() in assemble; as the receiver of withFallback it overrides any same key in
     * staticDefaults.
     */
    private fun enhancedDefaults(staticDefaults: Config): Config {
        if (compatibilityLevel >= 7)
            return staticDefaults

        val legacyDefaults = """
            |app {
            |    icons = [ "icon-*.png" ]
            |
            |    linux.symlinks = [
            |        ${'$'}{app.linux.prefix}/bin/${'$'}{app.fsname} -> ${'$'}{app.linux.install-path}/bin/${'$'}{app.fsname}
            |        logs -> /var/log/${'$'}{app.long-fsname-dir}
            |        data -> /var/lib/${'$'}{app.linux.var-lib-dir}
            |        cache -> /var/cache/${'$'}{app.long-fsname-dir}
            |    ]
            |    
            |    jvm {
            |        extract-native-libraries = true
            |        
            |        system-properties {
            |            // Java Native Access: https://github.com/java-native-access/jna/issues/384
            |            jna.nosys = false
            |        
            |            // FlatLAF: a modern Swing theme.
            |            flatlaf.nativeLibraryPath = system
            |        }
            |    }
            |}
            |""".trimMargin()

        Logger.debug { "Applying pre-v7 defaults due to compatibility level:\n$legacyDefaults" }

        return ConfigFactory.parseString(legacyDefaults, ConfigParseOptions.defaults()
            .setOriginDescription("Conveyor legacy defaults (v < 7)")
        ).withFallback(staticDefaults)
    }

    /**
     * initial wins over the defaults, and the computed extras only fill keys still missing,
     * because base is the receiver of the final withFallback.
     */
    override fun assemble(initial: Config, defaults: Config): Config {
        val base = initial.withFallback(enhancedDefaults(defaults))

        // Not perfect, because it doesn't handle substitutions/inputs that evaluate to globs.
        val extras = try {
            base.buildConfig("Calculated defaults") {
                val inputs = try {
                    InputDefinition.fromConfig("app.inputs", partial)
                } catch (e: ConfigException.NotResolved) {
                    // An empty list sends control into the branch that demands explicit fsname and
                    // version keys.
                    PrintUtils.printWarning("Your base inputs list depends on one or more unresolved values. Default values won't be calculated from them.")
                    listOf()
                }

                val fsname = if (inputs.isEmpty()) {
                    if (!partial.hasPath("app.fsname") || !partial.hasPath("app.version"))
                        throw UserError("Your config must specify the fsname and version keys if you have no generic inputs.")
                    partial.getString("app.fsname")
                } else {
                    // Only the first URL of the first input is parsed; if it expands to nothing,
                    // firstInput is null and no name or version can be taken from it.
                    val firstInput = inputs.first().expandToURLs(null).let {
                        if (it.isNotEmpty()) it.first().also { Logger.trace { "First input URL is $it" } } else null
                    }
                    val path = if (firstInput?.scheme == "file")
                        firstInput.schemeSpecificPart.trimStart('/')
                    else
                        firstInput?.path

                    val nameAndVersionFromFile =
                        // If the path is something like /path/foo-* then we can't figure it out.
                        if (path?.contains('*') == true || path?.contains('?') == true)
                            null
                        else
                            path?.let { Paths.get(it).fileName }?.let {
                                extractNameAndVersionFromFileName(it.toString())
                            }

                    // The parsed name is lowercased, so "MyApp-1.0.jar" yields fsname "myapp"; the
                    // local fsname then feeds the derivations below whichever way it was obtained.
                    val name = if (!partial.hasPath("app.fsname")) {
                        rejectUnparseableFirstFile(nameAndVersionFromFile)
                        val lcName = nameAndVersionFromFile!!.first.lowercase()
                        put("app.fsname", lcName)
                        lcName
                    } else partial.getString("app.fsname")

                    if (!partial.hasPath("app.version")) {
                        rejectUnparseableFirstFile(nameAndVersionFromFile)
                        // A file name without a dash or underscore parses to a null version, which
                        // fails here even though its name was usable.
                        val version = nameAndVersionFromFile!!.second ?: throw UserError("No version key is given and the version number couldn't be extracted from the path of the first input.")
                        put("app.version", version)
                    }

                    name
                }

                if (!partial.hasPath("app.machines")) {
                    calculateMachinesKey()
                }

                "app.vendor".derive("app.vendor-fsname") { OperatingSystemPaths.pathify(it.filterNot { it == '.' }) }
                "app.vendor-fsname".derive("app.long-fsname") { "$it-$fsname" }
                "app.vendor-fsname".derive("app.long-fsname-dir") { "$it/$fsname" }
                "app.fsname".derive("app.long-fsname") { it }
                "app.fsname".derive("app.long-fsname-dir") { it }
                "app.vendor".derive("app.display-name") { "$it ${fsNameToDisplayName(fsname)}" }
                "app.fsname".derive("app.display-name") { fsNameToDisplayName(it) }

                "app.vcs-url".derive("app.site.base-url") {
                    val trimmed = it.removePrefix("https://")
                    if (trimmed.startsWith("github.com/")) {
                        val github = trimmed.removeSuffix(".git").removeSuffix("/")
                        "https://$github/releases/latest/download"
                    } else {
                        null
                    }
                }

                "app.site.base-url".derive("app.site.copy-to") {
                    val url = UserInput.url("${it.removeSuffix("/")}/")
                    if (url.host == "github.com" && url.path.contains("/releases/latest/download/")) {
                        "github:${url.path.drop(1).split("/").let { it.subList(0, 2) }.joinToString("/")}"
                    } else if (url.host.endsWith(S3_SUFFIX)) {
                        "s3:${url.host.removeSuffix(S3_SUFFIX)}${url.path}".removeSuffix("/")
                    } else {
                        null
                    }
                }

                // Only this derivation is wrapped, so a missing base URL yields this specific
                // message instead of the generic handler below.
                try {
                    "app.site.base-url".derive("app.site.host") {
                        UserInput.url(it).host
                    }
                } catch(e: ConfigException.NotResolved) {
                    throw UserError("You must specify either the app.site.base-url or app.site.host keys to point to the site where the download repository will be hosted.")
                }

                "app.site.base-url".derive("app.rdns-name") {
                    val website = UserInput.url(it).host
                    // Host labels are reversed, e.g. host downloads.example.com with fsname tool
                    // gives com.example.downloads.tool.
                    val rdns = website.split('.').reversed().joinToString(".")
                    "$rdns.$fsname"
                }

                calculateWindowsVersionQuad()
            }
        } catch (e: ConfigException.NotResolved) {
            // The raw user config is logged as JSON to help find which value was missing.
            Logger.debug(e) { "Error whilst calculating config defaults. Raw config is:\n${ConfigUtilities.getJson(initial)}" }
            val actions = mutableListOf(
                "Make sure you've filled out the mandatory fields.",
                "Check that your inputs list doesn't indirectly depend on a value being calculated from it.",
                "Try setting auto-calculated values like app.fsname or app.version explicitly."
            )
            // When the message contains "substitution not resolved: ", the text from there,
            // capitalised and with the ConfigReference( wrapper removed, becomes the first action
            // listed.
            e.message?.indexOf("substitution not resolved: ")?.let {
                if (it >= 0) {
                    val key = e.message!!.substring(it)
                        .replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
                        .replace("ConfigReference(", "").removeSuffix(")")
                    actions.add(0, key)
                }
            }
            throw UserError("Default values can't be resolved.\n${actions.bulletedList()}")
        } catch (e: Exception) {
            // Any other failure is logged the same way and rethrown unchanged.
            Logger.debug { "Error whilst calculating config defaults. Raw config is:\n${ConfigUtilities.getJson(initial)}" }
            throw e
        }

        Logger.debug { "Computed additional config values:\n${ConfigUtilities.renderToFlatProperties(extras)}" }

        // Resolving after the merge lets substitutions in the user config and legacy defaults
        // refer to computed keys like app.fsname; app.version is then stored as a string, so a
        // numeric 1.0 stays text.
        return base.withFallback(extras).resolve().run {
            // Store app.version as a string value, keeping its original origin.
            withValue("app.version", ConfigValueFactory.fromAnyRef(getString("app.version"))
                .withOrigin(getValue("app.version").origin()))
        }
    }

    /**
     * Shared precondition for taking fsname or version from the first input.
     */
    private fun rejectUnparseableFirstFile(nameAndVersionFromFile: Pair<String, String?>?) {
        if (nameAndVersionFromFile == null) {
            throw UserError("No explicit name/version are supplied but the first input could not be parsed, so we can't derive appropriate default values. " +
                    "Please specify the fsname and version keys specifically, or make sure your primary application file is the first input (without globbing).")
        }
    }

    /**
     * Machines come from the app.jvm section if it yields any, otherwise from app. An OS is then
     * dropped unless its app.<os>.inputs key exists, so a config with only app.linux.inputs keeps
     * just Linux machines. The sorted set gives the stored list a stable order.
     */
    private fun ConfigBuilder.calculateMachinesKey() {
        var machines: SortedSet<Machine> = sortedSetOf()
        if (partial.hasPath("app.jvm")) {
            machines = partial.getConfig("app.jvm").machinesFromSection()
        }

        if (machines.isEmpty()) {
            machines = partial.getConfig("app").machinesFromSection()
        }

        if (!partial.hasPath("app.mac.inputs"))
            machines.removeIf { it.os == OperatingSystems.macOS }
        if (!partial.hasPath("app.windows.inputs"))
            machines.removeIf { it.os == OperatingSystems.Windows }
        if (!partial.hasPath("app.linux.inputs"))
            machines.removeIf { it.os == OperatingSystems.Linux }

        // Keep only the machines that Conveyor supports.
        machines.removeIf { it !in Conveyor.supportedMachines }

        put("app.machines", machines.map { it.toString() })
    }

    private fun ConfigBuilder.calculateWindowsVersionQuad() {
        "app.version".derive("app.windows.manifests.version-quad") {
            val prefix = it.takeWhile { it.isDigit() || it == '.' }
            val parts = prefix.split('.').toMutableList()
            val revision = partial.getInt("app.revision")
            if (revision > 0) {
                if (parts.size == 4) {
                    PrintUtils.printWarning("Your version number already contains 4 components, leaving no space in the Windows version quad for the revision number.")
                } else {
                    parts += revision.toString()
                }
            }
            while (parts.size < 4) {
                parts += "0"
            }
            parts.joinToString(".")
        }
    }

    /**
     * A machine is kept when inputsFor finds a non-empty input list for it in this section; a null
     * result counts as none.
     */
    private fun Config.machinesFromSection(): SortedSet<Machine> =
        Conveyor.supportedMachines.filter {
            inputsFor(this, it, origin)?.isNotEmpty() == true
        }.toSortedSet()
}
