/*
 * Exercises the icon tool end to end: generate, svg2png and resample are run as a separate program
 * through runProgram, and their exit code, stderr and output files are checked. Exit code 0 means
 * success and 2 a UserError. Other tests call generate and Svg2Png directly, sampling rendered
 * pixels to check the rounded corners and gradient direction. Every image read back must be
 * square, which the image helper asserts.
 */
package hydraulic.conveyor.tools.icon

import hydraulic.app.impl.runProgram
import hydraulic.utils.error.UserError
import java.awt.Color
import java.awt.image.BufferedImage
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class IconGenTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Runs IconGenApplication's main as a separate program with the temporary directory as its
     * working directory, so relative paths like "out" resolve inside it.
     */
    private fun iconGen(vararg args: String) = runProgram(IconGenApplication::class.java.name, dir, *args)

    /**
     * Every output read back must be square, so tests only compare the width.
     */
    private fun image(path: Path): BufferedImage = ImageIO.read(path.toFile()).also { assertEquals(it.width, it.height) }

    /**
     * A small centered circle, which leaves the corners and edges showing the background.
     */
    private val logo = """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 100 100"><circle cx="50" cy="50" r="10"/></svg>"""

    @Test
    fun `generate writes square and rounded icons at every default size`() {
        // Writes icon-<style>-<size>.png and icon-<style>.svg into out for both styles.
        val result = iconGen("generate", "AB", "-o", "out")
        assertEquals(0, result.exitCode, result.toString())
        for (style in listOf("square", "rounded")) {
            for (size in defaultImageSizes) assertEquals(size, image(dir.resolve("out/icon-$style-$size.png")).width)
            assertTrue(dir.resolve("out/icon-$style.svg").exists())
        }
    }

    @Test
    fun `svg2png renders the given sizes beside the SVG`() {
        dir.resolve("logo.svg").writeText(logo)
        // Sizes are comma-separated; the test at the end of this class shows --rounded needs
        // --gradient.
        val result = iconGen("svg2png", "logo.svg", "32,64", "--rounded", "--gradient", "#ff0000")
        assertEquals(0, result.exitCode, result.toString())
        assertEquals(32, image(dir.resolve("logo-32.png")).width)
        val rounded = image(dir.resolve("logo-64.png"))
        // Pixel (0,0) lies outside the rounded rectangle, so it stays fully transparent.
        assertEquals(0, Color(rounded.getRGB(0, 0), true).alpha, "the corner is outside the rounded rectangle")
        // Only the listed sizes are rendered, not the defaults.
        assertFalse(dir.resolve("logo-16.png").exists())
    }

    @Test
    fun `resample scales a bitmap to the default sizes and refuses non-square ones`() {
        // Output names are built from the input's name, e.g. big-16.png beside it.
        ImageIO.write(BufferedImage(1024, 1024, BufferedImage.TYPE_INT_ARGB), "png", dir.resolve("big.png").toFile())
        val result = iconGen("resample", "big.png")
        assertEquals(0, result.exitCode, result.toString())
        for (size in defaultImageSizes) assertEquals(size, image(dir.resolve("big-$size.png")).width)

        ImageIO.write(BufferedImage(100, 50, BufferedImage.TYPE_INT_ARGB), "png", dir.resolve("wide.png").toFile())
        iconGen("resample", "wide.png").let {
            // A non-square input is a user error, exit code 2.
            assertEquals(2, it.exitCode, it.toString())
            assertTrue(it.err.contains("must be square"), it.toString())
        }
    }

    @Test
    fun `user errors exit with 2`() {
        // A three-character label is refused.
        iconGen("generate", "ABC").let {
            assertEquals(2, it.exitCode, it.toString())
            assertTrue(it.err.contains("either one or two characters"), it.toString())
        }
        dir.resolve("logo.svg").writeText(logo)
        iconGen("svg2png", "logo.svg", "32", "--rounded").let {
            assertEquals(2, it.exitCode, it.toString())
            assertTrue(it.err.contains("--gradient must also be specified"), it.toString())
        }
    }

    @Test
    fun `a one-character label renders, a longer one is refused`() {
        // SQUARE writes only square files, still named with the style.
        IconGenApplication().generate("A", dir, IconStyleOption.SQUARE, BaseFlags())
        assertTrue(dir.resolve("icon-square-16.png").exists())
        assertFalse(dir.resolve("icon-rounded-16.png").exists())
        // An empty label is refused like an overlong one.
        assertThrows(UserError::class.java) { IconGenApplication().generate("", dir, IconStyleOption.BOTH, BaseFlags()) }
    }

    /** Renders a square icon with [gradient] and returns the colors at the top and bottom of its left edge. */
    private fun edgeColors(gradient: String): Pair<Color, Color> {
        // One directory per gradient, named by its letters and digits, e.g. "#ff0000;#0000ff"
        // gives "ff00000000ff", so renders don't overwrite each other.
        val out = dir.resolve(gradient.filter { it.isLetterOrDigit() }).createDirectories()
        // Prefix "i" makes the output i-64.png.
        Svg2Png().apply { this.gradient = gradient; prefix = "i" }.renderString(logo, out, listOf(64))
        val png = image(out.resolve("i-64.png"))
        // (1, 1) and (1, 62) lie near the top and bottom of the left edge, well away from the
        // circle.
        return Color(png.getRGB(1, 1)) to Color(png.getRGB(1, 62))
    }

    @Test
    fun `a two-color gradient runs from the first color to the second, one color from light to dark`() {
        val (top, bottom) = edgeColors("#ff0000;#0000ff")
        // Loose thresholds, since the sampled pixels sit just inside the ends of the gradient.
        assertTrue(top.red > 200 && top.blue < 50, "$top")
        assertTrue(bottom.blue > 200 && bottom.red < 50, "$bottom")

        val (light, dark) = edgeColors("#3060c0")
        // With one color the top must come out lighter than the bottom.
        assertTrue(light.blue > dark.blue && light.green > dark.green, "$light $dark")
        // Text that is not a color is a user error.
        assertThrows(UserError::class.java) { edgeColors("nocolor") }
    }
}
