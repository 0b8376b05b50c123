package hydraulic.conveyor.tasks.jvm

import com.typesafe.config.Config
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.jvm.JVMEntryPoint
import hydraulic.conveyor.jvm.JVMLauncher
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.BuildTask
import hydraulic.shell.Shell
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import hydraulic.utils.hashing.fingerprint
import java.nio.file.Path
import java.util.jar.Attributes
import java.util.jar.JarFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/**
 * Lays out a JVM app for the app task of the machine's OS: the runtime from [JVMTask], the
 * processed jars and native libraries, and a native launcher for each program, which runs the
 * program's main class on the runtime with the jars on its class path.
 */
@MachineScope
class JVMAppTaskHelper(
    @Suppress("UNUSED_PARAMETER") build: ConveyorBuild,
    private val machine: Machine,
    private val appConfig: AppConfig,
    private val baseInputs: BaseConfiguredInputsTask,
    private val jvm: JVMTask,
    private val processedJars: ProcessedJarsTask,
    private val jdkInputs: JDKInputsTask
) {
    /** Why the app isn't a JVM app on the machine, or null when it is one: it is when a JDK is configured for the machine. */
    val unavailability: BuildTask.Unavailable? get() = jdkInputs.taskUnavailability

    /** What an app task laying out the JVM app depends on. */
    val dependencies: TaskDependencies get() = TaskDependencies() + jvm + processedJars

    /** Fails when the inputs hold jars but no JDK is configured to run them (Electron apps aside). */
    fun maybeVerifyWeHaveAJVM() {
        // Failing needs all three: no JDK, no Electron version, and imported jars. An Electron app
        // may ship jars without a JVM.
        if (unavailability != null && appConfig.electron.version == null && baseInputs.jarFilesWereImported)
            throw UserError("Your inputs for $machine include JAR files, but there is no JDK to run them. $unavailability")
    }

    /** The programs from `app.jvm.gui` and `app.jvm.cli`, and `app.jvm.unwanted-jdk-files`. */
    data class EnhancedConfig(val gui: JVMEntryPoint, val cli: List<JVMEntryPoint>, val unwantedJDKFiles: List<String>)

    /**
     * The app's programs and settings. `app.jvm.gui` is a main class or an object with `main-class`
     * and `exe-name`; without a main class it takes the Main-Class of the first input jar (by name)
     * that has one. `app.jvm.cli` maps each program's name to its main class or such an object.
     * `app.jvm.unwanted-jdk-files` lists paths in the laid out app to delete.
     */
    val enhancedConfig: EnhancedConfig by lazy {
        val config = appConfig.outerConfig.getConfig("app.jvm")
        /**
         * Without `gui` there is no main class yet. It is filled in from the input jars below.
         */
        val gui = if (config.hasPath("gui")) entryPoint(config.getValue("gui"), null) else JVMEntryPoint(null, null)
        /**
         * The CLI programs are sorted by exe name, so the launchers and the cache key don't depend
         * on config order.
         */
        val cli = if (config.hasPath("cli")) config.getObject("cli").entries.map { (name, value) -> entryPoint(value, name) }.sortedBy { it.exeName } else emptyList()
        /**
         * The main class can still be null when no input jar has a Main-Class. build then has no
         * GUI launcher.
         */
        EnhancedConfig(if (gui.mainClass != null) gui else gui.copy(mainClass = mainClassOfInputJars()), cli,
            if (config.hasPath("unwanted-jdk-files")) config.getStringList("unwanted-jdk-files") else emptyList())
    }

    private fun entryPoint(value: ConfigValue, name: String?): JVMEntryPoint {
        // A bare value is the main class, written as its string form.
        if (value !is ConfigObject) return JVMEntryPoint(value.unwrapped().toString(), name)
        val config = value.toConfig()
        // A CLI program's exe name defaults to its key under `app.jvm.cli`.
        return JVMEntryPoint(config.optString("main-class"), config.optString("exe-name") ?: name)
    }

    private fun Config.optString(key: String) = if (hasPath(key)) getString(key) else null

    /**
     * Only jars directly in the inputs are looked at, in name order, so the pick is stable. Jars
     * without a manifest are skipped.
     */
    private fun mainClassOfInputJars(): String? = baseInputs.result.listDirectoryEntries("*.jar").sortedBy { it.name }.firstNotNullOfOrNull { jar ->
        JarFile(jar.toFile()).use { it.manifest?.mainAttributes?.getValue(Attributes.Name.MAIN_CLASS) }
    }

    /** The system properties every launcher sets: the app's name, version and update site, then `app.jvm.system-properties`. */
    private val systemProperties: Map<String, String>
        get() = buildMap {
            put("app.fsname", appConfig.fsname)
            put("app.version", appConfig.version)
            put("app.revision", appConfig.revision.toString())
            // The update site is passed only when app.site.base-url is set.
            if (appConfig.outerConfig.hasPath("app.site.base-url")) put("app.repositoryUrl", appConfig.outerConfig.getString("app.site.base-url"))
            // These go in last, so a user setting overrides the built-in ones of the same name.
            putAll(appConfig.jvm.systemProperties)
        }

    /** The programs, the system properties and the native launcher. The runtime and jars are dependencies of the app task. */
    val cacheKey: String
        get() = "JVM app for $machine\n$enhancedConfig\nSystem properties: $systemProperties\n" +
                "Native launcher: ${JVMLauncher.nativeLauncher(machine).fingerprint()}\n"

    /**
     * Where [build] puts things, relative to the app's directory: the launchers in [binDir], the
     * jars and native libraries in [appDir] and the runtime in [jdkDir]. [jmodDir] is for jmod
     * files, which these layouts don't ship: the app's modules are linked into the runtime.
     */
    data class Options(val binDir: Path, val appDir: Path, val jdkDir: Path, val gui: JVMLauncher?, val cli: List<JVMLauncher>, val jmodDir: Path)

    /**
     * Lays out the app in [dir] as [options] say. The jars whose modules were linked into the
     * runtime stay out of [Options.appDir]; when the runtime couldn't be linked, the launcher and
     * control modules go there too, on the module path.
     */
    fun build(dir: Path, options: Options, progress: Progress.Consumer) {
        val launchers = listOfNotNull(options.gui) + options.cli
        /**
         * This happens when `gui` has no launcher and `cli` is empty.
         */
        if (launchers.isEmpty())
            throw UserError("The app has no program for $machine: no input jar names a Main-Class in its manifest. Set app.jvm.gui.main-class, or list programs in app.jvm.cli.")
        /**
         * Paths are made absolute and normalized on both sides, so a jar linked into the runtime
         * matches however its path is written.
         */
        val linked = if (jvm.useJLink) jvm.modulePathsToLinkIn.map { it.toAbsolutePath().normalize() }.toSet() else emptySet()
        /**
         * The class path is in name order, so launchers come out the same on every build.
         */
        val classPath = processedJars.result.jars.filter { it.toAbsolutePath().normalize() !in linked }.sortedBy { it.name }
        /**
         * After linking, the launcher and control modules are inside the runtime. Otherwise they
         * must ship on the module path.
         */
        val modulePath = if (jvm.useJLink) emptyList() else JVMTask.launcherAndControlJARs.toList()
        Shell.at(dir).trackProgressWith(progress).use { shell ->
            shell.cp(jvm.result.path, options.jdkDir.toString())
            val appDir = shell.mkdir(options.appDir)
            // The machine's native libraries sit beside the jars, which is where java.library.path
            // points.
            for (file in classPath + modulePath + processedJars.result.libsForMachine(machine)) shell.cp(file, appDir)
        }

        val binDir = dir.resolve(options.binDir).normalize()
        /**
         * Paths are written relative to the launcher's directory. With binDir "bin" and appDir
         * "lib/app" this gives "<bin>/../lib/app", and binDir itself gives "<bin>".
         */
        fun fromBin(p: Path) = (listOf("<bin>") + binDir.relativize(dir.resolve(p).normalize()).map { it.toString() }.filter { it.isNotEmpty() }).joinToString("/")
        val app = fromBin(options.appDir)
        /**
         * The JVM's path separator is that of the target OS, not the build machine.
         */
        val separator = if (machine.os == OperatingSystems.Windows) ";" else ":"
        val jvmOptions = buildList {
            add("-Djava.class.path=" + classPath.joinToString(separator) { "$app/${it.name}" })
            if (modulePath.isNotEmpty()) add("--module-path=" + modulePath.joinToString(separator) { "$app/${it.name}" })
            // This resolves the launcher module whether it was linked in or sits on the module
            // path.
            add("--add-modules=hydraulic.conveyor.launcher")
            add("-Djava.library.path=$app")
            add("-Dapp.dir=$app")
            for ((key, value) in systemProperties) add("-D$key=$value")
        }
        /**
         * Every launcher gets the same options. They differ only in their own main class and exe
         * name.
         */
        for (launcher in launchers) launcher.writeTo(binDir, fromBin(options.jdkDir), jvmOptions)
    }
}
