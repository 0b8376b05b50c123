package hydraulic.conveyor.linux

import dev.hydraulic.types.machines.CPUArchitecture
import hydraulic.conveyor.config.models.Icon
import hydraulic.types.progress.Progress
import java.nio.file.Path

/** The icon files by pixel size. */
fun List<Icon>.files(): Map<Int, Path> = associate { it.size to it.path }

/** A [DebianPackageContentsBuilder] for the rendered [icons]. */
fun DebianPackageContentsBuilder(
    dir: Path, config: LinuxPackageContentsBuilder.ConfigAccess, appRoot: Path, progress: Progress.Consumer, cpu: CPUArchitecture,
    index: DebianIndexAccess, icons: List<Icon>, apt: DebianPackageContentsBuilder.AptSupport, service: Boolean = false,
) = DebianPackageContentsBuilder(dir, config, appRoot, progress, cpu, index, icons.files(), apt, service)
