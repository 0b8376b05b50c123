package hydraulic.conveyor.tasks.mac

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MacOsScope
import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.AbstractIconConversionTask
import hydraulic.conveyor.tasks.RenderedIconsTask
import java.io.DataOutputStream
import java.io.OutputStream
import java.nio.file.Files

/** The app's macOS icon: an `.icns` holding the rendered PNG images under their icon type codes. */
@MacOsScope
class AppleIconConversionTask(build: ConveyorBuild, appConfig: AppConfig, renderedIcons: RenderedIconsTask) :
    AbstractIconConversionTask(build, appConfig, "icns", 1, renderedIcons) {

    override fun convert(resultFile: OutputStream, icons: List<Icon>) {
        // Each type code names a pixel size; the @2x codes reuse the image of twice the size.
        val entries = TYPES.mapNotNull { (type, size) -> icons.firstOrNull { it.size == size }?.let { type to Files.readAllBytes(it.path) } }
        // Fails when no rendered icon matches any size in TYPES.
        check(entries.isNotEmpty()) { "No icon has a size an .icns file can hold" }
        DataOutputStream(resultFile).run {
            writeBytes("icns")
            // The whole file's length: 8 header bytes plus, for each entry, an 8-byte type and
            // length and then its PNG. For PNGs of 100 and 200 bytes, 8 + 108 + 208 = 324.
            writeInt(8 + entries.sumOf { 8 + it.second.size })
            for ((type, png) in entries) {
                writeBytes(type)
                // An entry's length counts its own 4-byte type and 4-byte length.
                writeInt(8 + png.size)
                write(png)
            }
            // Flushed but not closed, so the caller's stream stays open.
            flush()
        }
    }

    private companion object {
        val TYPES = listOf(
            "icp4" to 16, "icp5" to 32, "icp6" to 64, "ic07" to 128, "ic08" to 256, "ic09" to 512,
            "ic11" to 32, "ic12" to 64, "ic13" to 256, "ic14" to 512, "ic10" to 1024,
        )
    }
}
