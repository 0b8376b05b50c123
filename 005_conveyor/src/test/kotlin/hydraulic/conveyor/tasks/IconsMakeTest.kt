package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.tools.icon.defaultImageSizes
import java.awt.image.BufferedImage
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class IconsMakeTest {
    @Test
    fun `make renders the icon set and converts it to ico and icns`(@TempDir dir: Path) {
        // The SVG is a plain 10×10 square.
        dir.resolve("icon.svg").writeText("""<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 10 10"><rect width="10" height="10"/></svg>""")
        // A blank 64×64 PNG that the linux.icons glob picks up.
        ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", dir.resolve("linux").createDirectories().resolve("app-64.png").toFile())
        val project = TestProject(dir, "app { icons = [ icon.svg ], linux.icons = [ \"linux/*.png\" ], windows.inputs = [ icon.svg ], mac.inputs = [ icon.svg ], linux.inputs = [ icon.svg ] }")
        // The Linux section's bitmap wins over the app's SVG and is resampled to every size.
        val linux = project.make<Path>("rendered-icons/linux", Machine.LINUX_AMD64).obj!!
        assertEquals(defaultImageSizes, Icon.loadFrom(linux).map { it.size })
        // Only PNGs are rendered for Linux; the source SVG isn't copied into the set.
        assertFalse(linux.resolve("icon.svg").exists())
        project.make<Path>("windows-icon", Machine.WINDOWS_AMD64)
        // Output names come from fsname = hello in TestProject's base config.
        assertTrue(project.output.resolve("hello.ico").exists())
        project.make<Path>("apple-icon-conversion", Machine.MACOS_AMD64)
        assertTrue(project.output.resolve("hello.icns").exists())
        project.make<Path>("site-logo")
        assertTrue(project.output.resolve("icon.svg").exists() && project.output.resolve("icon-256.png").exists())
    }

    @Test
    fun `without icons, one is generated from the display name, even when its web font can't be fetched`(@TempDir dir: Path) {
        // The generated SVG imports its font from Google Fonts: the tests' proxy on a closed port of this
        // machine (pom.xml) makes that fetch fail here, as it does offline.
        val project = TestProject(dir, "app.linux.inputs = [ conveyor.conf ]")
        // The config names no icons at all, which is what makes the make generate one.
        val icons = project.make<Path>("rendered-icons/linux", Machine.LINUX_AMD64).obj!!
        assertEquals(defaultImageSizes, Icon.loadFrom(icons).map { it.size })
        // The label is drawn in white across the middle, in a fallback font.
        val image = ImageIO.read(Icon.loadFrom(icons).last().path.toFile())
        // getRGB returns ARGB, so -1 is opaque white.
        assertTrue((0 until image.width).any { image.getRGB(it, image.height / 2) == -1 })
    }
}
