package hydraulic.conveyor.tasks.win

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.WindowsOsScope
import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.AbstractIconConversionTask
import hydraulic.conveyor.tasks.RenderedIconsTask
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files

/** The app's Windows icon: an `.ico` holding the rendered PNG images up to 512 px. */
@WindowsOsScope
class WindowsIconTask(build: ConveyorBuild, appConfig: AppConfig, renderedIcons: RenderedIconsTask) :
    AbstractIconConversionTask(build, appConfig, "ico", 1, renderedIcons) {

    /** Sizes of 256 px and more are written as 0 in the directory, which has a byte for them; the PNG has the real size. */
    override fun convert(resultFile: OutputStream, icons: List<Icon>) {
        // Images over 512 px are dropped, and the rest are written smallest first.
        val images = icons.filter { it.size <= 512 }.sortedBy { it.size }.map { it.size to Files.readAllBytes(it.path) }
        // A 6-byte header plus 16 bytes per image. With 3 images the directory is 54 bytes, and
        // the first PNG starts at offset 54.
        val directory = ByteBuffer.allocate(6 + 16 * images.size).order(ByteOrder.LITTLE_ENDIAN)
            .putShort(0).putShort(1).putShort(images.size.toShort())
        var offset = directory.capacity()
        for ((size, png) in images) {
            val width = if (size >= 256) 0 else size
            // Width, height, then colour count and reserved byte (the 0 short), 1 plane, 32 bits
            // per pixel, PNG length and file offset.
            directory.put(width.toByte()).put(width.toByte()).putShort(0).putShort(1).putShort(32).putInt(png.size).putInt(offset)
            offset += png.size
        }
        resultFile.write(directory.array())
        // PNGs are written in directory order, so each stored offset points at its own image.
        for ((_, png) in images) resultFile.write(png)
    }
}
