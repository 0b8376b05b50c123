package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class IconsMakeTest {
    @Test
    fun `make renders the icon set and converts it to ico and icns`(@TempDir dir: Path) {
        dir.resolve("icon.svg").writeText("""<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 10 10"><rect width="10" height="10"/></svg>""")
        val project = TestProject(dir, "app { icons = [ icon.svg ], windows.inputs = [ icon.svg ], mac.inputs = [ icon.svg ], linux.inputs = [ icon.svg ] }")
        project.make<Path>("rendered-icons/linux", Machine.LINUX_AMD64)
        assertTrue(project.output.resolve("icon-256.png").exists())
        project.make<Path>("windows-icon", Machine.WINDOWS_AMD64)
        assertTrue(project.output.resolve("hello.ico").exists())
        project.make<Path>("apple-icon-conversion", Machine.MACOS_AMD64)
        assertTrue(project.output.resolve("hello.icns").exists())
        project.make<Path>("site-logo")
        assertTrue(project.output.resolve("icon.svg").exists())
    }
}
