package hydraulic.conveyor.win

import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.config.models.findNearestSize
import hydraulic.conveyor.config.views.MSIXConfig
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteRecursively

/**
 * Adds the package logos the manifest names (Assets\StoreLogo.png, Square44x44Logo.png and
 * Square150x150Logo.png, each from the icon nearest its size) to [builder], runs [block] (which
 * builds the package while they are in place) and removes them again.
 */
@OptIn(kotlin.io.path.ExperimentalPathApi::class)
fun addResources(builder: MSIXBuilder, msix: MSIXConfig, icons: List<Icon>, workDir: Path, block: () -> Unit) {
    require(icons.isNotEmpty()) { "No icons for the ${msix.displayName} package." }
    val assets = workDir.resolve("msix-assets").createDirectories()
    val entries = mapOf("StoreLogo" to 50, "Square44x44Logo" to 44, "Square150x150Logo" to 150).map { (name, size) ->
        val icon = icons.findNearestSize(size)
        MSIXBuilder.FileEntry(Files.copy(icon.path, assets.resolve("$name.png")), "Assets/$name.png")
    }
    builder.additionalFilesForRoot += entries
    try {
        block()
    } finally {
        builder.additionalFilesForRoot -= entries.toSet()
        assets.deleteRecursively()
    }
}
