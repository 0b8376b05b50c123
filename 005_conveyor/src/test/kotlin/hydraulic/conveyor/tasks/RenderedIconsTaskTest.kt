package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.conveyor.tools.icon.defaultImageSizes
import java.awt.image.BufferedImage
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.io.path.createDirectories
import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RenderedIconsTaskTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `an OS section's icons win over app icons, bitmaps are resampled and an SVG is rendered`() {
        (dir / "icon.svg").writeText("""<svg xmlns="http://www.w3.org/2000/svg" width="100" height="100"><rect width="100" height="100" fill="#36c"/></svg>""")
        ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", (dir / "linux").createDirectories().resolve("app-64.png").toFile())
        val config = appConfig(dir, """app { fsname = app, version = 1, site.base-url = "http://localhost/", icons = [ icon.svg ], linux.icons = [ "linux/*.png" ] }""")
        val build = siteBuild(dir, config) { build -> listOf(RenderedIconsTask(build, OperatingSystems.Linux, config), SiteLogoTask(build, config)) }
        val linux = build.taskByName("rendered-icons/linux") as RenderedIconsTask
        val site = build.taskByName("site-logo") as SiteLogoTask
        build.makeAndClose(linux, site)

        assertEquals(defaultImageSizes, linux.resolved.map { it.size })
        assertEquals(defaultImageSizes, site.resolved.map { it.size })
        assertFalse((linux.result / "icon.svg").exists())
        assertTrue((site.result / "icon.svg").exists())
    }
}
