package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.jvm.JDK
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.nio.file.Path

/**
 * A JDK to develop and debug the app with on the machine: every module of the imported JDK, its
 * tools included, plus the launcher and control modules and the app's explicit modules named in
 * `app.jvm.modules`, so the app runs on it as on its packaged runtime. When the imported JDK has
 * no jmods to link from, it is used as it is.
 */
@MachineScope
class DevJDKTask(
    build: ConveyorBuild,
    appConfig: AppConfig,
    private val linkerJDK: LinkerJDKTask,
    machine: Machine,
    private val processedJars: ProcessedJarsTask,
    private val jdkInputs: JDKInputsTask
) : CachedBuildTask<JDK>(build, 1) {
    /**
     * This throws a UserError when no JDK was detected. It is looked up on every access, so it
     * follows the current inputs.
     */
    private val jdk: JDK get() = UserError.verifyNotNull(jdkInputs.detectedJDK, "No JDK was imported, so cannot link.")

    /**
     * A JDK without jmods can't be fed to jlink and is used unlinked.
     */
    private val useJLink get() = jdk.modulesForLinking.isNotEmpty()

    /**
     * The request's getters run when linking, so they see the JDK and jars of that build.
     */
    private val link = LinkJVMComponent(appConfig, linkerJDK, machine, object : LinkJVMComponent.Request {
        override fun getJdk(): JDK = jdk

        override fun getModulePaths(): Set<Path> {
            val (launcherJAR, controlJAR) = JVMTask.launcherAndControlJARs
            // Only explicit modules named in app.jvm.modules are linked. Other jars stay out of
            // the dev JDK.
            val appModules = processedJars.result.explicitModules.filter { it.moduleName in appConfig.jvm.modules }.map { it.path }
            return buildSet {
                add(launcherJAR)
                add(jdk.path.resolve("jmods"))
                addAll(appModules)
                add(controlJAR)
            }
        }

        // ALL-MODULE-PATH adds every module found on the paths above: the whole JDK plus the
        // launcher, control and app modules.
        override fun getJlinkFlagsBase(): List<String> = listOf("--add-modules", "ALL-MODULE-PATH")
    })

    /**
     * When unlinked, the JDK's description is in the key, so a different imported JDK invalidates
     * the entry.
     */
    override fun getCacheKey() = if (useJLink) link.cacheKey else "Unlinked JDK from inputs.\n$jdk"

    /**
     * The link component's version counts only when linking, so bumping it doesn't invalidate
     * unlinked entries.
     */
    override fun getVersion() = super.getVersion() + if (useJLink) link.version else 0

    override fun build(shell: Shell) {
        // When unlinked there is nothing to build. loadFrom and pathToGet hand back the imported
        // JDK.
        if (useJLink) try {
            link.build(shell)
        } catch (e: LinkJVMComponent.LinkException) {
            throw UserError(e)
        }
    }

    override fun loadFrom(cacheEntry: Path): JDK = if (useJLink) link.loadFrom(cacheEntry) else jdk

    override val pathToGet: Path get() = if (useJLink) super.pathToGet else jdk.pathToGet
}
