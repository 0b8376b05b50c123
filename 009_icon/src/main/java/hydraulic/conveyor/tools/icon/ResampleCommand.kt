/*
 * A picocli subcommand that reads one bitmap, or every bitmap with a listed extension directly
 * inside a directory, and fails with a UserError if any file is unreadable or not square. For each
 * default size it picks the best source image, scales it, and writes `<prefix>-<size>.png`.
 * Progress goes to the parent's tracker when the parent is Progress.Trackable and has one
 * attached.
 */
package hydraulic.conveyor.tools.icon

import hydraulic.progress.ProgressReport
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Callable
import javax.imageio.ImageIO
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.nameWithoutExtension
import picocli.CommandLine

@CommandLine.Command(name = "resample", description = ["Resamples square bitmap icons (.bmp, .gif, .png, .tif) to PNGs of the default sizes."])
class ResampleCommand : Callable<Int> {
    @CommandLine.Parameters(index = "0", description = ["A bitmap, or a directory of bitmaps of different sizes."])
    lateinit var imageSource: Path

    @CommandLine.Option(names = ["--output-prefix"], description = ["The prefix used for output file names (defaults to the input's name beside it, or 'icon' in the directory)."])
    var prefix: String? = null

    @CommandLine.ParentCommand
    lateinit var parent: IconGen

    /**
     * Compared in lower case with the text after the last dot; a name with no dot is compared
     * whole.
     */
    private val extensions = listOf("bmp", "gif", "png", "tif", "tiff")

    override fun call(): Int {
        val sourceIsDirectory = imageSource.isDirectory()
        // Only direct entries are listed; subdirectories and other extensions are skipped.
        val files = if (sourceIsDirectory) imageSource.listDirectoryEntries().filter { it.name.substringAfterLast('.').lowercase() in extensions }
                    else listOf(imageSource)
        UserError.verify(files.isNotEmpty(), "No bitmaps found in $imageSource.")
        // A failure is reported as a non-square icon.
        val square: Validator<BufferedImage> = ImageSizeValidator()
        val images = files.map { file ->
            val image = ImageIO.read(file.toFile()) ?: throw UserError("$file is not a readable bitmap.")
            UserError.verify(square.isValid(image), "Icon ${file.name} must be square, but is ${image.width}x${image.height}.")
            image
        }
        // For /a/big.png the prefix is /a/big, giving /a/big-16.png; for a directory it is
        // <dir>/icon.
        val outputPrefix = prefix ?: if (sourceIsDirectory) "${imageSource.toAbsolutePath()}/icon"
                                      else imageSource.toAbsolutePath().resolveSibling(imageSource.nameWithoutExtension).toString()
        // Null when the parent is not Trackable or has no tracker, and progress is then skipped.
        val tracker = (parent as? Progress.Trackable)?.progressTracker
        // One step per default size, 9 in all.
        var report = ProgressReport("Resampling icons", defaultImageSizes.size.toLong())
        tracker?.accept(report)
        // Only the size differs between the output names, so they all go into one folder.
        Files.createDirectories(Path.of("$outputPrefix-${defaultImageSizes.first()}.png").toAbsolutePath().parent)
        for (size in defaultImageSizes) {
            // Scale down from the smallest image that is big enough, or up from the biggest.
            val source = images.filter { it.width >= size }.minByOrNull { it.width } ?: images.maxBy { it.width }
            val output = Path.of("$outputPrefix-$size.png")
            ImageIO.write(scale(source, size), "png", output.toFile())
            report = report.withIncremented(1)
            tracker?.accept(report)
        }
        return 0
    }

    private fun scale(image: BufferedImage, size: Int): BufferedImage {
        // Only an exact size already in ARGB is reused; a same-size image of another type is still
        // redrawn into ARGB.
        if (image.width == size && image.type == BufferedImage.TYPE_INT_ARGB) return image
        var current = image
        // Halving step by step keeps detail that a single big reduction would lose.
        while (current.width / 2 >= size) current = draw(current, current.width / 2)
        return draw(current, size)
    }

    /**
     * Stretches the whole image onto a size×size transparent ARGB canvas, so the result is square
     * whatever the input shape.
     */
    private fun draw(image: BufferedImage, size: Int): BufferedImage {
        val out = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        val g = out.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        g.drawImage(image, 0, 0, size, size, null)
        g.dispose()
        return out
    }
}
