package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.factory.jvm.JDK
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.nio.file.Path
import kotlin.io.path.exists

/**
 * The JDK whose jlink, jdeps and jar tools process the app for the machine, so it must run here.
 * That is the imported JDK when it is for this computer and has the tools, and otherwise the JDK
 * this program runs on, which must then be the same Java version as the imported one because jlink
 * only links modules of its own version.
 */
@MachineScope
class LinkerJDKTask(build: ConveyorBuild, private val jdkInputs: JDKInputsTask) : CachedBuildTask<JDK>(build, 1) {
    /**
     * Lazy, so the JDK is chosen, and any UserError is raised, on first use by the cache key or
     * the result.
     */
    private val linker: JDK by lazy {
        val target = UserError.verifyNotNull(jdkInputs.detectedJDK, "No JDK was found in the JDK inputs for ${jdkInputs.machine}.")
        // The imported JDK is used directly only if it targets this computer and has both jlink
        // and jdeps.
        if (jdkInputs.machine == Machine.current() && target.hasTools) return@lazy target
        val host = JDK(Path.of(System.getProperty("java.home")))
        // The fallback is the running JDK. It needs the same tools and must match the imported
        // JDK's feature version.
        UserError.verify(host.hasTools && host.javaVersion.feature() == target.javaVersion.feature(),
            "The JDK for ${jdkInputs.machine} is Java ${target.javaVersion.feature()}. To link it, run this program on a full JDK " +
                    "of that version (it runs on ${System.getProperty("java.home")}, Java ${Runtime.version().feature()}).")
        host
    }

    private val JDK.hasTools get() = path.resolve("bin/jlink").exists() && path.resolve("bin/jdeps").exists()

    /**
     * The chosen JDK is the key, so switching between the imported and the running JDK rebuilds
     * dependents.
     */
    override fun getCacheKey() = "Linker: $linker"

    /** Nothing is built: the JDK is used where it is. */
    override fun build(shell: Shell) {}

    /**
     * The JDK stays where it is. Nothing is copied into the cache entry.
     */
    override fun loadFrom(cacheEntry: Path): JDK = linker
}
