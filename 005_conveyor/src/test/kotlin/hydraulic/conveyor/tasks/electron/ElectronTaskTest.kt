/*
 * Checks that ElectronTask downloads a zipped runtime for each machine, lays it out as the app
 * folder and moves the app's ASAR files up beside it. runtime() writes the zips under
 * dir/electron, and the build's download-base-url points there. TestBuild then makes one
 * ElectronTask per machine, each over a BaseConfiguredInputsTask for the same machine. Linux and
 * Mac lay out, Windows fails for lack of inputs, and last moveASARStuff runs on a copy of the
 * Linux output, which is then started.
 */
package hydraulic.conveyor.tasks.electron

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.TestBuild
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.isExecutable
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ElectronTaskTest {
    /**
     * JUnit fills this before each test. The runtime zips, the app's inputs and the config's
     * download URL all point into it.
     */
    @TempDir lateinit var dir: Path

    /** Zips [files] (name to text) as the Electron download for [platform], e.g. "linux-x64". */
    private fun runtime(platform: String, files: Map<String, String>) = Shell.at(dir).use { shell ->
        val tree = shell.mktmp()
        // Parent folders are created first because names such as "resources/default_app.asar" are
        // nested.
        for ((name, text) in files) (tree / name).also { it.parent.createDirectories() }.writeText(text)
        // An "electron" entry's empty text is replaced by the runnable program from ../stubs,
        // resolved against the working directory, so the laid out executable can be run at the
        // end.
        if ((tree / "electron").exists()) shell.cp(Path.of("../stubs/electron/electron").toAbsolutePath(), tree / "electron")
        // The folder and file names carry 22.3.1 and the platform, matching the version set in the
        // build config, so the task finds the zip under the base URL.
        shell.zip(tree, shell.mkdir("electron/v22.3.1") / "electron-v22.3.1-$platform.zip")
    }

    @Test
    fun `the runtime for each machine is downloaded and laid out, and the app's ASAR files are moved beside it`() {
        // The Linux zip has a top-level executable, a default_app.asar that must be dropped, and a
        // LICENSE that must be kept.
        runtime("linux-x64", mapOf("electron" to "", "resources/default_app.asar" to "default", "LICENSE" to "MIT"))
        // The Mac zip nests everything in Electron.app; the checks below show that its Contents
        // ends up at the output root and the top-level LICENSE is not carried over.
        runtime("mas-arm64", mapOf("Electron.app/Contents/MacOS/Electron" to "exe", "Electron.app/Contents/Frameworks/lib" to "lib", "LICENSE" to "MIT"))
        (dir / "app/package.json").also { it.parent.createDirectories() }.writeText("""{ "main": "main.js" }""")
        (dir / "app/main.js").writeText("")
        TestBuild(dir, """
            include required("/stdlib/electron/electron.conf")
            app {
              fsname = hello
              version = 1.0
              site.base-url = "localhost:8080/hello"
              linux.inputs = [ app ]
              mac.inputs = [ app ]
              electron { version = "22.3.1", download-base-url = "${(dir / "electron").toUri()}" }
            }
            """.trimIndent()).use { test ->
            fun electron(machine: Machine) = ElectronTask(test.build, machine, test.config, BaseConfiguredInputsTask(test.build, test.config, machine))

            val linux = test.make(electron(Machine.LINUX_AMD64)).result
            // The executable is renamed after the fsname, so "electron" becomes "hello".
            assertTrue((linux / "hello").isExecutable())
            assertTrue((linux / "LICENSE").exists())
            assertFalse((linux / "resources/default_app.asar").exists())

            val mac = test.make(electron(Machine.MACOS_AARCH64)).result
            assertTrue((mac / "Contents/Frameworks/lib").exists())
            // The LICENSE half of this check differs from Linux, where LICENSE is kept.
            assertTrue((mac / "Contents/MacOS/Electron").exists() && !(mac / "LICENSE").exists())

            // Windows has no inputs, so no package.json.
            val e = assertThrows<UserError> { test.make(electron(Machine.WINDOWS_AMD64)) }
            // The message is also passed as the failure text, so a wrong error is shown in full.
            assertTrue("package.json" in e.message, e.message)

            // The Linux app task puts the inputs in resources/app, then moves the ASAR files up.
            Shell.at(dir / "layout").use { shell ->
                shell.cp(linux, ".")
                shell.write("resources/app/app.asar", "asar")
                shell.write("resources/app/app.asar.unpacked/native.node", "node")
                // After the move, the listing holds only app.asar and app.asar.unpacked, so
                // resources/app has gone along with the default_app.asar the layout dropped.
                shell.moveASARStuff("resources")
                assertEquals(listOf("app.asar", "app.asar.unpacked"), shell.ls("resources").map { it.fileName.toString() })
                // The copied program prints the app.asar path it would load, which shows the
                // renamed launcher finds the moved file.
                assertEquals("Electron stand-in: would run ${shell.path("resources/app.asar")}", shell("'${shell.path("hello")}'"))
            }
        }
    }
}
