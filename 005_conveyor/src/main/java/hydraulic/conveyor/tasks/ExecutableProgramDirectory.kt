package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.shell.Shell
import java.nio.file.Path

/** An app laid out in [root], with the programs it can be started by; exactly one is the primary GUI entry point. */
class ExecutableProgramDirectory<E : ExecutableProgramDirectory.EntryPoint>(val root: Path, val entryPoints: List<E>) {
    /** A program in the app, at [entryPointPath]. */
    open class EntryPoint(val entryPointPath: Path, val primaryGUIEntryPoint: Boolean) {
        /**
         * For example, "bin/hello (primary GUI)", or just the path for other programs.
         */
        override fun toString() = "$entryPointPath${if (primaryGUIEntryPoint) " (primary GUI)" else ""}"
    }

    /**
     * For example, "/out/app: [bin/hello (primary GUI)]".
     */
    override fun toString() = "$root: $entryPoints"
}

/**
 * A task laying out an app in its cache entry. By default the result is the entry with one entry
 * point, the primary GUI one, found by [getEntryPointFromRoot].
 */
abstract class ExecutableProgramDirectoryTask<E : ExecutableProgramDirectory.EntryPoint>(build: ConveyorBuildContext, version: Int = 1) :
    CachedBuildTask<ExecutableProgramDirectory<E>>(build, version) {
    /** The app's main program, in its layout at [root]. */
    abstract fun getEntryPointFromRoot(root: Path): Path

    /**
     * E is erased, so this cast is not checked. A task whose E carries more than a plain
     * EntryPoint needs its own loadFrom.
     */
    @Suppress("UNCHECKED_CAST")
    override fun loadFrom(cacheEntry: Path): ExecutableProgramDirectory<E> =
        ExecutableProgramDirectory(cacheEntry, listOf(ExecutableProgramDirectory.EntryPoint(getEntryPointFromRoot(cacheEntry), true) as E))
}

/** A task that may need the signing keys, which are then unlocked (asking for a passphrase) before the build. */
interface CanRequireSigningKey : BuildTask {
    /**
     * By default every such task asks for the keys. A task overrides this to skip unlocking when
     * it won't sign.
     */
    val requestingSigningKeyAccess: Boolean get() = true
}

/** A zip of a Mac app, as published on the site and in the Sparkle appcast. */
interface MacZipTask : BuildTaskWithResult<Path> {
    /**
     * With [machine], this names the zip through [zipName].
     */
    val appConfig: AppConfig
    val machine: Machine
}

/** The file name of the app's zip for [machine], e.g. "hello-1.0-windows-amd64.zip". */
fun zipName(appConfig: AppConfig, machine: Machine): String =
    "${appConfig.fsname}-${appConfig.version}-${machine.os.identifier}-${machine.cpu.identifier}.zip"

/** The shell's zip compression for a config compression level: none stays none, any other is standard. */
fun mapCompressionLevelToShell(level: AppConfig.CompressionLevel): Shell.CompressionLevel =
    if (level == AppConfig.CompressionLevel.NONE) Shell.CompressionLevel.NONE else Shell.CompressionLevel.STANDARD
