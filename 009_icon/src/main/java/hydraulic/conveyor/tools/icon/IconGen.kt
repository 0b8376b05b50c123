/*
 * Defines the icon-gen command-line application, whose generate command turns a one- or
 * two-character label into icon images. generate checks the label and the output directory, then
 * calls generateWithStyle once for the square style, the rounded style, or both. Each pass
 * configures a fresh Svg2Png with a file prefix, a gradient colour, the rounded flag and white
 * text. It then builds an SVG holding the label as text and renders it into the output directory
 * at defaultImageSizes. Svg2PngCommand and ResampleCommand are registered as further subcommands.
 */
package hydraulic.conveyor.tools.icon

import com.github.ajalt.colormath.model.HSL
import com.github.ajalt.colormath.model.RGB

import hydraulic.app.Application
import hydraulic.app.Application.Generate
import hydraulic.utils.error.UserError
import hydraulic.utils.hashing.hashToHSLColor

import java.nio.file.Files
import java.nio.file.Path

import org.tinylog.kotlin.Logger

import picocli.CommandLine.Command
import picocli.CommandLine.Mixin
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters

@Generate(
    cliName = "icon-gen",
    vendor = "Hydraulic",
    description = ["Converts SVGs to rendered PNG icons of the requested sizes."]
)
@Command(
    subcommands = [
        Svg2PngCommand::class,
        ResampleCommand::class
    ]
)
abstract class IconGen : Application {
    @Command(
        description = [
            "Generates an icon set from scratch given a one or two character label.",
            "Background is a color hash by default unless overridden by --gradient."
        ]
    )
    fun generate(
        @Parameters(index = "0", description = ["The characters to render."], paramLabel = "<CHARS>")
        letters: String,
        @Option(
            names = ["-o", "--output-dir"],
            description = ["Where to place the generated icon files (defaults to current directory)."],
            paramLabel = "DIR",
            defaultValue = "\${env:PWD}"
        )
        outputDir: Path,
        @Option(
            names = ["-s", "--style"],
            description = ["Which style of icons to generate (rounded, square or both)."],
            paramLabel = "STYLE",
            defaultValue = "BOTH"
        )
        style: IconStyleOption,
        @Mixin flags: BaseFlags
    ) {
        // Length counts UTF-16 chars, so one character outside the Basic Multilingual Plane counts
        // as two.
        UserError.verify(
            letters.length == 2 || letters.length == 1,
            "The given string must be either one or two characters."
        )
        // The directory is created before either style pass writes into it; an existing directory
        // is left as it is.
        Files.createDirectories(outputDir)
        // With BOTH, the square pass runs first and the rounded pass second, each with its own
        // prefix.
        if (style == IconStyleOption.SQUARE || style == IconStyleOption.BOTH) {
            generateWithStyle(rounded = false, letters, outputDir, flags.gradient)
        }
        if (style == IconStyleOption.ROUNDED || style == IconStyleOption.BOTH) {
            generateWithStyle(rounded = true, letters, outputDir, flags.gradient)
        }
    }

    private fun generateWithStyle(rounded: Boolean, letters: String, outputDir: Path, gradient: String?) {
        val png = Svg2Png()
        png.prefix = "icon-" + (if (rounded) "rounded" else "square")
        var actualGradient: String? = gradient
        // Without --gradient, the base colour comes from hashToHSLColor on the letters and is
        // converted to an sRGB hex string.
        if (actualGradient == null) {
            val (h, s, l) = letters.hashToHSLColor()
            val hsl = HSL(h, s, l)
            actualGradient = hsl.toSRGB().toHex() //Base color of the gradient (unless overridden by --gradient)
        }
        png.gradient = actualGradient
        png.rounded = rounded
        png.fill = "white" //Color of the icon text

        //Two different layouts for one- vs two-character icons
        val widthPercent = if (letters.length == 2) (if (rounded) 64 else 80) else 50
        // Rounded icons use a smaller font (580 vs 768) and a higher baseline (720 vs 768), in the
        // 1024-unit viewBox coordinates.
        val baselineY = if (rounded) 720 else 768
        val fontSize = if (rounded) 580 else 768
        // Two letters use spacingAndGlyphs, so the glyphs themselves are stretched to textLength;
        // one letter only adjusts spacing. The & and < characters are escaped so the label cannot
        // break the XML.
        val svg = """
                <?xml version="1.0" encoding="UTF-8"?>
                <svg version="1.1" xmlns="http://www.w3.org/2000/svg" x="0" y="0" width="768" height="768" viewBox="0, 0, 1024, 1024">
                    <style> @import url('https://fonts.googleapis.com/css2?family=Poppins:wght@700'); </style>
                    <text x="50%" textLength="${widthPercent}%" lengthAdjust="${if (letters.length == 2) "spacingAndGlyphs" else "spacing"}" text-anchor="middle" y="${baselineY}" style="font: bold ${fontSize}px 'Poppins', sans-serif">${letters.replace("&", "&amp;").replace("<", "&lt;")}</text>
                </svg>
            """.trimIndent()

        // The lambda builds the message only when debug logging is enabled.
        Logger.debug {
            """
                Prefix: ${png.prefix}
                Gradient: ${png.gradient}

                Rendering SVG:                
            """.trimIndent()
                    .plus(System.lineSeparator())
                    .plus(svg)
        }

        png.renderString(svg, outputDir, defaultImageSizes)
    }
}
