package hydraulic.conveyor.config.models

import java.nio.file.Path
import kotlin.io.path.createFile
import kotlin.io.path.div
import kotlin.io.path.name
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class IconTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `icons load from their sized names, and the nearest size wins with the smaller on a tie`() {
        for (name in listOf("icon-512.png", "icon-rounded-128.png", "icon-32.PNG", "icon.svg", "icon.png", "notes-64.txt"))
            (dir / name).createFile()
        val icons = Icon.loadFrom(dir)
        // Loaded icons are ordered by size.
        assertEquals(listOf(32, 128, 512), icons.map { it.size })
        // 320 is 192 from both 128 and 512, so this tie goes to the smaller icon.
        assertEquals("icon-rounded-128.png", icons.findNearestSize(320).path.name)
        // 400 is 112 from 512 and 272 from 128.
        assertEquals(512, icons.findNearestSize(400).size)
        // Below the smallest icon, the smallest is chosen.
        assertEquals(32, icons.findNearestSize(16).size)
    }
}
