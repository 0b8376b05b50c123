package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.OperatingSystem
import dev.hydraulic.types.machines.OperatingSystems

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.OsScope
import hydraulic.conveyor.config.views.AppConfig

/**
 * Per-OS variant of [AbstractRenderedIconsTask]. Uses a distinct output directory per OS (`windows`, `mac`,
 * `linux`) and selects an [IconStyle] matching the OS.
 */
@OsScope
class RenderedIconsTask(
    build: ConveyorBuild,
    private val os: OperatingSystem,
    appConfig: AppConfig,
) : AbstractRenderedIconsTask(
    build,
    if (os == OperatingSystems.Windows) IconStyle.SQUARE else IconStyle.ROUNDED,
    appConfig,
    when (os) {
        /**
         * Output directory names are distinct per OS so the three variants don't overwrite each
         * other.
         */
        OperatingSystems.Windows -> "windows"
        OperatingSystems.macOS -> "mac"
        OperatingSystems.Linux -> "linux"
        else -> TODO(os.toString())
    }
) {

    // Appends the lowercased OS identifier so each per-OS variant gets its own CLI name.
    override val cliName: String get() =
        super.cliName + "/" + os.identifier.lowercase()
    override val taskDisplayName: String
        get() = "Rendered icons for ${os.displayName}"
}
