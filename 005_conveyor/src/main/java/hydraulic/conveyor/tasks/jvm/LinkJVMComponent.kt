package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.jvm.JDK
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.utils.hashing.fingerprint
import java.io.File
import java.nio.file.Path
import kotlin.io.path.isRegularFile

/**
 * Links a runtime for [machine] with the [linkerJDK]'s jlink from the modules the [request] names,
 * into the `runtime` directory of a cache entry. The user's `app.jvm.jlink-flags` follow the
 * request's flags.
 */
class LinkJVMComponent(appConfig: AppConfig, private val linkerJDK: LinkerJDKTask, private val machine: Machine, private val request: Request) {
    /** What to link. */
    interface Request {
        /** The JDK for the machine, whose `jmods` are linked from. */
        fun getJdk(): JDK

        /** The module path: jmod directories and modular jars. */
        fun getModulePaths(): Set<Path>

        /** The jlink flags choosing and shaping the modules. */
        fun getJlinkFlagsBase(): List<String>
    }

    /** jlink failed. */
    class LinkException(message: String, cause: Throwable? = null) : Exception(message, cause)

    /**
     * Read once at construction. When `app.jvm.jlink-flags` is absent, no user flags are added.
     */
    private val extraFlags: List<String> = appConfig.outerConfig.let { if (it.hasPath("app.jvm.jlink-flags")) it.getStringList("app.jvm.jlink-flags") else emptyList() }

    /**
     * The user's flags come after the request's, so they appear later on the jlink command line.
     */
    private val flags get() = request.getJlinkFlagsBase() + extraFlags

    /** Raised when the way runtimes are linked changes. */
    val version: Int get() = 1

    /** The flags, the target and linker JDKs and the module path, with files by content. */
    val cacheKey: String
        get() = buildString {
            append("jlink for $machine: ${flags.joinToString(" ")}\n")
            append("Target: ${request.getJdk()}\nLinker: ${linkerJDK.result}\nModule path:\n")
            // Jars and other regular files are listed by name and content fingerprint, so a
            // rebuilt file at the same path changes the key. Other entries are listed by path
            // only.
            for (path in request.getModulePaths()) append("- ").append(if (path.isRegularFile()) "${path.fileName} ${path.fingerprint()}" else path).append('\n')
        }

    fun build(shell: Shell) {
        val target = request.getJdk().javaVersion.feature()
        val linker = linkerJDK.result
        // This is checked before jlink runs, because jlink links only modules of its own Java
        // feature version.
        if (linker.javaVersion.feature() != target)
            throw LinkException("jlink of Java ${linker.javaVersion.feature()} can't link the modules of the Java $target JDK for $machine.")
        val modulePath = request.getModulePaths().joinToString(File.pathSeparator)
        // The output goes under the task's directory at `runtime`, which is where loadFrom looks.
        val command = listOf(linker.path.resolve("bin/jlink").toString(), "--module-path", modulePath) + flags + listOf("--output", shell.dir().resolve(RUNTIME).toString())
        try {
            // Each argument is single-quoted so a path with spaces stays one argument. jlink's
            // output goes to the debug log.
            shell(command.joinToString(" ") { "'$it'" } + " >log:debug")
        } catch (e: SubprocessFailed) {
            throw LinkException("Linking the runtime for $machine failed: ${e.message}", e)
        }
    }

    fun loadFrom(cacheEntry: Path): JDK = JDK(cacheEntry.resolve(RUNTIME))

    private companion object {
        const val RUNTIME = "runtime"
    }
}
