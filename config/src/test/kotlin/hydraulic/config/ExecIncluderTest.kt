/*
 * Parses a file holding a command include, a file include and a plain key under both ExecIncluder
 * modes, then compares the unwrapped roots.
 */
package hydraulic.config

import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.writeText

class ExecIncluderTest {
    @Test
    fun `command includes run or are skipped by mode, other includes still work`(@TempDir dir: Path) {
        dir.resolve("other.conf").writeText("b = 2")
        val conf = dir.resolve("app.conf")
        conf.writeText("include \"#!echo a = 1\"\ninclude \"other.conf\"\nc = 3")
        fun parse(mode: ExecIncluder.Mode) =
            ConfigFactory.parseFile(conf.toFile(), ConfigParseOptions.defaults().setIncluder(ExecIncluder(mode)))

        // Under EXECUTE the echo output a = 1 is parsed as config, and other.conf resolves beside
        // app.conf.
        assertEquals(mapOf("a" to 1, "b" to 2, "c" to 3), parse(ExecIncluder.Mode.EXECUTE).root().unwrapped())
        // IGNORE drops only the command include.
        assertEquals(mapOf("b" to 2, "c" to 3), parse(ExecIncluder.Mode.IGNORE).root().unwrapped())
    }
}
