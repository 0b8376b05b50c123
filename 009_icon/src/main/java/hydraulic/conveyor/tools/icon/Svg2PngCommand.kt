/*
 * Command-line entry that validates an input .svg path and fills in defaults before handing the
 * file's text to renderString. If no sizes are given it uses defaultImageSizes, and prefix
 * defaults to the file name without ".svg". PNGs, and any adapted SVG, are written beside the
 * input file.
 */
package hydraulic.conveyor.tools.icon

import hydraulic.utils.error.UserError

import java.nio.file.Path
import java.util.Locale
import java.util.concurrent.Callable

import kotlin.io.path.readText

import picocli.CommandLine

@CommandLine.Command(name = "svg2png", description = ["Renders the given icon SVG to PNGs, on square/rounded rectangle backgrounds."])
class Svg2PngCommand : Svg2Png(), Callable<Int> {
    @CommandLine.Parameters(index = "0")
    lateinit var path: Path

    /**
     * Accepts a comma-separated list, for example "16,32,256".
     */
    @CommandLine.Parameters(index = "1", split = ",")
    var sizes = listOf<Int>()

    override fun call(): Int {
        if (sizes.isEmpty())
            sizes = defaultImageSizes
        path = path.toAbsolutePath()
        // The extension check ignores case.
        UserError.verify(path.fileName.toString().lowercase(Locale.ROOT).endsWith(".svg"), "Input must be a .svg file.")
        if (prefix == null)
            // For example, "logo.svg" gives prefix "logo", producing logo-32.png and similar
            // files.
            prefix = path.fileName.toString().removeSuffix(".svg")
        // Every occurrence of "-inkscape-font-specification" in the text is rewritten before
        // parsing.
        val svg = path.readText().replace("-inkscape-font-specification", "inkscape-font-specification")
        val outputDir = path.parent
        renderString(svg, outputDir, sizes)
        return 0
    }
}
