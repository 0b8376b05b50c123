/*
 * Lays out the tarball's single folder. The app tree is copied under the config's long fsname, and
 * the largest rendered icon is placed beside it. A desktop entry is written last, and it points to
 * the icon by its installed path only when an icon was copied.
 */
package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.LinuxMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.LinuxConfig
import hydraulic.conveyor.linux.LinuxKeys
import hydraulic.conveyor.linux.LinuxPackageContentsBuilder
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.RenderedIconsTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell

/**
 * What the Linux tarball holds: one folder named after the package, with the app, its largest
 * icon as `icon.png` and a desktop entry for the app installed in the install path.
 */
@LinuxMachineScope
class LinuxTarballContentsTask(
    build: ConveyorBuild,
    appConfig: AppConfig,
    linux: LinuxConfig,
    private val app: LinuxAppTask,
    @Suppress("UNUSED_PARAMETER") baseInputs: BaseConfiguredInputsTask,
    machine: Machine,
    keys: LinuxKeys,
    private val icons: RenderedIconsTask,
) : CachedTreeTask(build, 1) {
    private val config = LinuxConfigAccess(appConfig, linux, machine, keys)

    override fun getCacheKey() = config.toString()

    override fun build(shell: Shell) {
        val folder = config.longFsname
        shell.cp(app.result.root, folder)
        // Icons are ranked by size: with icons of 64 and 256, the 256 one becomes icon.png. With
        // no icons the result is null and nothing is copied.
        val icon = icons.resolved.maxByOrNull { it.size }?.also { shell.cp(it.path, "$folder/icon.png") }
        // The icon map is empty because the builder is used here only to render the desktop entry,
        // not to lay out files.
        val builder = LinuxPackageContentsBuilder(config, app.result.root, emptyMap())
        val entry = if (icon != null) builder.desktopEntry("${config.installPath}/icon.png") else builder.desktopEntry()
        shell.write("$folder/${config.rdnsName}.desktop", entry)
    }
}
