/*
 * Produces the JDK for one machine, either by linking a trimmed runtime with jlink or, when the
 * imported JDK offers no modules for linking, by reusing the imported JDK as is. The module names
 * come lazily from the app config's jvm modules, jdeps output and "-" removals. They are then
 * mapped to module paths, which a LinkJVMComponent receives together with the jlink flags. build,
 * pathToGet, loadFrom, getCacheKey and getVersion each branch on useJLink, so the result and its
 * cache key follow the same choice.
 */
package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.Machine
import hydraulic.config.ConfigReaders
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.jvm.JDK
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.shell.Shell
import hydraulic.utils.concurrency.safeParallelStream
import hydraulic.utils.error.UserError
import java.nio.file.Path
import org.tinylog.kotlin.Logger

@MachineScope
class JVMTask(
    build: ConveyorBuild,
    appConfig: AppConfig,
    linkerJDK: LinkerJDKTask,
    private val jdkInputs: JDKInputsTask,
    machine: Machine,
    private val processedJarsTask: ProcessedJarsTask
) : CachedBuildTask<JDK>(build, 5) {

    /**
     * Order matters: jdk.accessibility goes first, then the expanded config modules, then removals
     * are applied, and only after that are the launcher and control modules appended.
     */
    private val moduleNamesToLinkIn by lazy {
        val list = mutableListOf<String>()

        if ("java.desktop" !in appConfig.jvm.modules) {
            // If the detected modules need java.desktop, add jdk.accessibility so accessibility APIs can work.
            if (processedJarsTask.result.requiredJDKModules?.contains("java.desktop") == true) {
                list += "jdk.accessibility"
            }
        } else {
            // java.desktop was requested explicitly, so accessibility support goes in too.
            list += "jdk.accessibility"
        }

        val allModules = mutableListOf<String>()
        for (moduleName in appConfig.jvm.modules) {
            // Here we attempt to replace the magic "detect" name with the output from jdeps.
            allModules += if (moduleName == "detect") {
                if ("-detect" in appConfig.jvm.modules) {
                    emptySet() // "-detect" cancels the detection.
                } else {
                    processedJarsTask.result.requiredJDKModules?.toSortedSet()
                        ?: error("'detect' in modules list but jdeps wasn't run.")
                }
            } else
                setOf(moduleName)
        }
        list += allModules
        // Every list entry reaches this call, including entries that start with "-".
        val moduleNamesToLinkIn = ConfigReaders.applyItemRemovalsPrefixedWith(list, "-")

        // Don't allow the user to remove the launcher or control modules.
        val finalModuleNamesToLinkIn = moduleNamesToLinkIn.toMutableList()
        // These are appended after removals, so no "-" entry can drop them; control is added only
        // when absent, so it is not listed twice.
        finalModuleNamesToLinkIn += "hydraulic.conveyor.launcher"
        if ("dev.hydraulic.conveyor.control" !in moduleNamesToLinkIn)
            finalModuleNamesToLinkIn += "dev.hydraulic.conveyor.control"

        finalModuleNamesToLinkIn
    }

    /**
     * buildSet keeps insertion order: launcher jar, the JDK's jmods folder, the explicit module
     * jars whose names survived selection, then the control jar.
     */
    val modulePathsToLinkIn: Set<Path> by lazy {
        val (launcherJAR, controlJAR) = launcherAndControlJARs
        val builtinModulePaths = processedJarsTask.result.explicitModules.mapNotNull { (moduleName, path) ->
            if (moduleName in moduleNamesToLinkIn) path else null
        }

        buildSet {
            add(launcherJAR)
            add(jdk.path.resolve("jmods"))
            addAll(builtinModulePaths)
            add(controlJAR)
        }
    }

    private val linkJVMComponent by lazy {
        // Each getter reads this task's properties when it is called, so the lazy module list and
        // the JDK check run then, not here.
        LinkJVMComponent(appConfig, linkerJDK, machine, object : LinkJVMComponent.Request {
            override fun getJdk(): JDK = this@JVMTask.jdk

            override fun getModulePaths(): Set<Path> = modulePathsToLinkIn

            override fun getJlinkFlagsBase(): List<String> = jlinkFlags
        })
    }

    /**
     * The JDK detected in the inputs.
     */
    private val jdk: JDK get() = UserError.verifyNotNull(jdkInputs.detectedJDK, "No JDK was imported, so cannot link.")

    /**
     * ALL-MODULE-PATH adds everything on the module path, and --limit-modules narrows that to the
     * computed names; the list is rebuilt on each access.
     */
    private val jlinkFlags: List<String> get() = listOf(
        "--strip-native-commands",
        "--no-man-pages",
        "--no-header-files",
        "--compress=1",
        "--add-modules", "ALL-MODULE-PATH",
        "--limit-modules", moduleNamesToLinkIn.joinToString(",")
    )

    companion object {
        /** The launcher and control module jars, in the `launchers` folder of the `app.dir` directory. */
        val launcherAndControlJARs: Pair<Path, Path> get() {
            // Needs the app.dir system property to be set.
            val appDir = Path.of(System.getProperty("app.dir"))
            val launchersDir = appDir.resolve("launchers")
            val launcherJAR = launchersDir.resolve("launcher.jar")
            val controlJAR = launchersDir.resolve("control.jar")
            return launcherJAR to controlJAR
        }
    }

    /**
     * Reading jdk throws a UserError when no JDK was imported, so every useJLink branch below
     * fails the same way.
     */
    val useJLink get() = jdk.modulesForLinking.isNotEmpty()

    override fun build(shell: Shell) {
        if (useJLink) {
            Logger.trace { "Running jlink ..." }
            try {
                linkJVMComponent.build(shell)
            } catch (t: Throwable) {
                // UserErrors pass through unchanged; link failures become UserErrors.
                if (t is UserError) throw t
                else if (t is LinkJVMComponent.LinkException) throw UserError(t)
                else throw t
            }
        } else {
            Logger.trace { "JMods are not available, just using JDK as produced by inputs." }
        }
    }

    /**
     * Without jlink, the path points at the imported JDK rather than this task's own output.
     */
    override val pathToGet: Path get() {
        return if (useJLink)
            super.pathToGet
        else
            jdk.pathToGet
    }

    override fun loadFrom(cacheEntry: Path): JDK {
        return if (useJLink)
            linkJVMComponent.loadFrom(cacheEntry)
        else
            jdk
    }

    override fun getCacheKey() = if (useJLink) linkJVMComponent.cacheKey else {
        // No jlink, so the input JDK is used unlinked.
        "Using unlinked JDK from inputs.\n${jdk}"
    }

    /**
     * The link component's version is added only when jlink is used.
     */
    override fun getVersion(): Int {
        return super.getVersion() + if (useJLink) linkJVMComponent.version else 0
    }

    override fun summarizeDependency(dependency: Summarizable): String {
        return if (dependency == processedJarsTask) summarizeRepackedJars()
        else super.summarizeDependency(dependency)
    }

    /**
     * Builds the text that describes the processed jars dependency: the detected JDK modules, or a
     * placeholder when detection was not requested.
     */
    private fun summarizeRepackedJars(): String = buildString {
        val requiredJDKModules = processedJarsTask.result.requiredJDKModules
        append("Required: ")
        append(requiredJDKModules?.joinToString() ?: "<detection not requested>")
        append("\n")

        append("Explicit: ")
        // The parallel stream gives no fixed order, so the entries are sorted to keep the text
        // stable; use closes the shell afterwards.
        val explicitModules = Shell.at(Path.of(".")).use { shell ->
            processedJarsTask.result.explicitModules.safeParallelStream().map { (moduleName, path) ->
                "$moduleName [" + shell.hash(path, "fingerprint") + "]"
            }.toList().sorted().joinToString()
        }
        append(explicitModules)
    }
}
