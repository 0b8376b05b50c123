/*
 * Builds the inputs of a Linux amd64 app from local files, a zip with remapping, a served URL and
 * OS- and CPU-specific sections, then checks the missing-input rules across compatibility levels.
 * Each project gets its own folder, so the state and output of one case don't leak into the next.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.div
import kotlin.io.path.outputStream
import kotlin.io.path.writeText
import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.error.UserError
import kotlin.io.path.exists
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class InputsMakeTest {
    @Test
    fun `make lays out the app's inputs and those of the machine's OS and CPU`(@TempDir dir: Path) {
        // Each file holds its own name as its text; docs/c.md is there for the *.txt pattern to
        // skip, and windows.txt is configured only for Windows.
        for (name in listOf("docs/a.txt", "docs/b.txt", "docs/c.md", "hello.sh", "amd64.txt", "windows.txt", "served/notes.txt"))
            (dir / name).apply { parent.createDirectories() }.writeText(name)
        (dir / "hello.sh").toFile().setExecutable(true, false)
        // The remapping renames readme.md to README and drops junk.txt, so of the three entries
        // only bin/tool keeps its path.
        ZipOutputStream((dir / "bundle.zip").outputStream()).use { zip ->
            for (name in listOf("bin/tool", "readme.md", "junk.txt")) zip.putNextEntry(ZipEntry(name)).also { zip.write(name.toByteArray()) }
        }
        StubServer("site_server.py", dir / "served").use { server ->
            val project = TestProject(dir, """
                app {
                  inputs = [ "docs/*.txt -> docs/", { from = bundle.zip, remap = [ "readme.md -> README", "-junk.txt" ] }, "http://127.0.0.1:${server.port}/notes.txt" ]
                  linux { inputs = [ "hello.sh -> bin/hello" ], amd64.inputs = [ amd64.txt ] }
                  windows.inputs = [ windows.txt ]
                }
            """.trimIndent())
            // The tree and its file modes are compared to the golden file in the test resources.
            project.buildAndCheck("linux-app", Machine.LINUX_AMD64, "hydraulic/conveyor/tasks/base-configured-inputs.golden.txt")
        }
    }

    @Test
    fun `a missing input only warns below compatibility level 9, and fails from it on unless it is optional, and a number is no input`(@TempDir dir: Path) {
        val inputs = """app.linux.inputs = [ here.txt, "gone.txt" ]"""
        fun project(name: String, config: String) = TestProject((dir / name).createDirectories().also { (it / "here.txt").writeText("here") }, config)
        // At level 8 the missing gone.txt doesn't stop the make, and here.txt is still copied.
        project("old", "conveyor.compatibility-level = 8\n$inputs").make<Path>("base-configured-inputs", Machine.LINUX_AMD64)
        assertTrue((dir / "old/output/here.txt").exists())
        val missing = assertThrows<UserError> { project("new", inputs).make<Path>("base-configured-inputs", Machine.LINUX_AMD64) }
        assertTrue(missing.cause is ExtendedNoSuchFileException, missing.toString())
        project("optional", """app.linux.inputs = [ here.txt, { from = gone.txt, optional = true } ]""").make<Path>("base-configured-inputs", Machine.LINUX_AMD64)
        // A bare number in the list is refused with a message naming its NUMBER type.
        assertTrue("not NUMBER" in assertThrows<UserError> { project("number", "app.inputs = [ 42 ]").make<Path>("base-configured-inputs", Machine.LINUX_AMD64) }.message)
    }
}
