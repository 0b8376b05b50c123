package hydraulic.conveyor.tasks.electron

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.mac.AppleServicesStub
import hydraulic.conveyor.mac.MacBundle
import hydraulic.conveyor.mac.machO
import hydraulic.conveyor.mac.signatureBlob
import hydraulic.conveyor.tasks.StubServer
import hydraulic.conveyor.tasks.TestProject
import hydraulic.shell.Shell
import java.nio.file.Path
import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.isExecutable
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.readText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ElectronAppMakeTest {
    @Test
    fun `make downloads the Electron runtime and lays out the Linux, Windows and Mac apps that run the app's files`(@TempDir dir: Path) {
        Shell.at(dir).use { shell ->
            val runtime = shell.mkdir("runtime")
            // Resolved against the working directory, whose parent must hold stubs/electron.
            shell.cp(Path.of("../stubs/electron/electron").toAbsolutePath(), runtime / "electron")
            shell.write(runtime / "resources/default_app.asar", "default")
            // The same runtime folder is zipped once per platform under versioned release names,
            // first with the Linux binary name, then renamed to electron.exe for Windows.
            shell.zip(runtime, shell.mkdir("server/v22.3.1") / "electron-v22.3.1-linux-x64.zip")
            shell.mv(runtime / "electron", runtime / "electron.exe")
            shell.zip(runtime, dir / "server/v22.3.1/electron-v22.3.1-win32-x64.zip")
            // The Mac runtime's binary is a Mach-O file, so that the stand-in signer signs it.
            machO(dir / "mac/Electron.app/Contents/MacOS/Electron")
            shell.zip(dir / "mac", dir / "server/v22.3.1/electron-v22.3.1-mas-x64.zip")
            shell.write("app/package.json", """{ "main": "main.js" }""")
            shell.write("app/main.js", "")
        }
        // download-base-url points the runtime download at this server's folder.
        StubServer("site_server.py", dir / "server").use { server ->
            val project = TestProject(dir, """
                include required("/stdlib/electron/electron.conf")
                app { inputs = [ app ], electron { version = "22.3.1", download-base-url = "http://127.0.0.1:${server.port}/" } }
                """.trimIndent())
            project.make<Path>("electron", Machine.LINUX_AMD64)
            // The runtime's default app archive is left out of the laid-out runtime.
            assertFalse((project.output / "resources/default_app.asar").exists())
            project.make<Path>("linux-app", Machine.LINUX_AMD64)
            val out = project.output.toRealPath()
            // Running the launcher through the shell shows it starts the runtime on resources/app.
            assertEquals("Electron stand-in: would run $out/resources/app", Shell.at(dir).use { it("'$out/hello'") })
            assertEquals("""{ "main": "main.js" }""", (out / "resources/app/package.json").toFile().readText())

            // The stand-in runtime isn't a real Windows program, so it isn't signed.
            val windows = project.make<hydraulic.conveyor.tasks.ExecutableProgramDirectory<*>>("windows-app", Machine.WINDOWS_AMD64, "app.windows.sign" to "false").obj!!
            assertEquals("Hello.exe", windows.entryPoints.single().entryPointPath.fileName.toString())
            assertTrue((windows.root / "resources/app/main.js").exists())

            // The package's desktop entry and /usr/bin link reach the Electron binary, not a JVM app's bin/.
            project.make<Path>("linux-package-contents", Machine.LINUX_AMD64)
            // The desktop entry and the /usr/bin link both target the copy under /usr/lib/hello.
            assertTrue("Exec=/usr/lib/hello/hello %U" in (project.output / "usr/share/applications/localhost.hello.desktop").readText())
            assertEquals(Path.of("/usr/lib/hello/hello"), (project.output / "usr/bin/hello").readSymbolicLink())
            assertTrue((project.output / "usr/lib/hello/hello").isExecutable())

            // The bundle's executable is the runtime's binary under the name Info.plist gives, and is signed.
            AppleServicesStub.url
            // CFBundleExecutable overrides the name the executable gets in the bundle.
            project.make<Path>("mac-app", Machine.MACOS_AMD64, "app.mac.info-plist.CFBundleExecutable" to "HelloExe")
            val bundle = MacBundle.from(project.output / "Hello.app")
            assertEquals("HelloExe", bundle.exe.fileName.toString())
            assertTrue(signatureBlob(bundle.exe, 0x10000).isNotEmpty())  // the CMS signature
            // The app's files go under the bundle's Resources/app.
            assertTrue((bundle.contentRoot / "Resources/app/main.js").exists())
        }
    }
}
