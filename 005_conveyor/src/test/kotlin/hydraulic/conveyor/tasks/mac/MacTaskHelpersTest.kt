/*
 * Checks two macOS packaging helpers: a config rendered as an Apple plist and parsed back with
 * plistToConfigValue must equal the original config tree, and VersionComparator with trimToLast
 * must keep only the newest earlier versions.
 */
package hydraulic.conveyor.tasks.mac

import com.typesafe.config.ConfigFactory
import hydraulic.conveyor.mac.ConfigAsPList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.writeText

class MacTaskHelpersTest {
    @Test
    fun `config rendered as an Info plist reads back as the same config`(@TempDir dir: Path) {
        // Covers booleans, a version that must stay a string, an int, a double, a list of objects,
        // a quoted key whose dots must not split it into a path, and XML-special characters.
        val config = ConfigFactory.parseString("""
            CFBundleIdentifier = com.example.app
            NSHighResolutionCapable = true
            LSMinimumSystemVersion = "11.0"
            Count = 3
            Ratio = 1.5
            CFBundleURLTypes = [ { CFBundleURLSchemes = [ x-app ], CFBundleURLName = "com.example.app" } ]
            "com.apple.security.app-sandbox" = false
            Text = "a < b & \"c\""
        """)
        val file = dir.resolve("Info.plist")
        file.writeText(ConfigAsPList.asApplePList(config, 4))
        assertEquals(config.root(), plistToConfigValue(file))
    }

    @Test
    fun `only the newest previous versions are kept, in numeric order`() {
        // Versions compare numerically, so 1.10.0 follows 1.9.0 and 1.9 precedes 1.9.0;
        // toMutableMap keeps that order, so trimToLast(2) keeps the last two, [1.9.0, 1.10.0], and
        // trimToLast(0) keeps nothing.
        val known = listOf("1.10.0", "1.2.0", "1.9.0", "1.9", "0.5.0").associateWith { "$it.zip:hash" }.toSortedMap(::VersionComparator)
        assertEquals(listOf("0.5.0", "1.2.0", "1.9", "1.9.0", "1.10.0"), known.keys.toList())
        assertEquals(listOf("1.9.0", "1.10.0"), known.toMutableMap().trimToLast(2).keys.toList())
        assertEquals(emptyList<String>(), known.toMutableMap().trimToLast(0).keys.toList())
    }
}
