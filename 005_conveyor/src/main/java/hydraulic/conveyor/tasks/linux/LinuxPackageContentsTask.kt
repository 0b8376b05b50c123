/*
 * Builds the cached tree a Linux package installs. It first copies the root-inputs task's tree
 * into the output directory, then has LinuxPackageContentsBuilder add the app and icons into that
 * same directory. The cache key is only the config's text form.
 */
package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.LinuxMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.LinuxConfig
import hydraulic.conveyor.linux.LinuxKeys
import hydraulic.conveyor.linux.LinuxPackageContentsBuilder
import hydraulic.conveyor.linux.files
import hydraulic.conveyor.tasks.RenderedIconsTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell

/** The files a Linux package installs, laid out from the filesystem root: the root inputs, then the app, icons, desktop entry and symlinks. */
@LinuxMachineScope
class LinuxPackageContentsTask(
    build: ConveyorBuild,
    appConfig: AppConfig,
    linux: LinuxConfig,
    private val app: LinuxAppTask,
    machine: Machine,
    keys: LinuxKeys,
    private val icons: RenderedIconsTask,
    private val rootInputs: LinuxPackageRootInputsTask,
) : CachedTreeTask(build, 1) {
    private val config = LinuxConfigAccess(appConfig, linux, machine, keys)

    /**
     * The key holds only the config's string form; the app, icon and root-input results are not
     * part of it.
     */
    override fun getCacheKey() = config.toString()

    override fun build(shell: Shell) {
        // Root inputs are copied first, so the builder's files are laid down after them into the
        // same directory.
        shell.cp(rootInputs.result, shell.dir())
        LinuxPackageContentsBuilder(config, app.result.root, icons.resolved.files()).build(shell.dir())
    }
}
