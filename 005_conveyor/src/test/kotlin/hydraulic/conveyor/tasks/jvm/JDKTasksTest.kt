/*
 * Checks how JDK inputs shape a JVM app. Fake JDKs made only of a release file are found per
 * machine from app.jvm.<os>.<arch>.inputs. AppTypeHelper calls the app JVM or native from what was
 * found, and LinkerJDKTask picks a JDK that runs on this host and has the same version. A second
 * test checks the entry order used when jars are repacked.
 */
package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.tasks.AppTypeHelper
import hydraulic.conveyor.tasks.TestBuild
import hydraulic.utils.error.UserError
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.div
import kotlin.io.path.writeText
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class JDKTasksTest {
    @TempDir lateinit var dir: Path

    /**
     * Only JAVA_VERSION is written; this is enough for detection, but the folder has no tools.
     */
    private fun fakeJDK(home: String, version: String) =
        (dir / home / "release").also { it.parent.createDirectories() }.writeText("JAVA_VERSION=\"$version\"\n")

    @Test
    fun `the JDK inputs of a machine make a JVM app, and jlink runs from a JDK of their version that runs here`() {
        fakeJDK("linux/jdk-17.0.1", "17.0.1")
        fakeJDK("mac/jdk-21.0.2/Contents/Home", "21.0.2")
        dir.resolve("hello.txt").writeText("hi")
        TestBuild(dir, """
            app {
              fsname = hello
              version = 1.0
              site.base-url = "localhost:8080/hello"
              inputs = [ hello.txt ]
              jvm.linux.amd64.inputs = [ linux ]
              jvm.mac.aarch64.inputs = [ mac ]
            }
            """.trimIndent()).use { test ->
            fun jdk(machine: Machine) = JDKInputsTask(test.build, machine, test.config)

            val linux = test.make(jdk(Machine.LINUX_AMD64))
            // Detection reports the folder that holds the release file, not the input folder
            // "linux".
            assertEquals("jdk-17.0.1", linux.detectedJDK!!.path.fileName.toString())
            assertEquals("JVM", AppTypeHelper(test.config, linux).getTypeName())

            // No JDK and no Electron version: a native app, and asking for its JDK says how to add one.
            val windows = jdk(Machine.WINDOWS_AMD64)
            assertTrue(AppTypeHelper(test.config, windows).isNative)
            // A machine without a JDK is unavailable rather than failing, and the message names
            // the config key to set.
            assertTrue("app.jvm.windows.amd64.inputs" in windows.taskUnavailability!!.message)

            // The fake JDK has no jlink, so the Java 17 this test runs on links for Linux.
            assertEquals(Path.of(System.getProperty("java.home")).toRealPath(), test.make(LinkerJDKTask(test.build, linux)).result.path.toRealPath())
            val e = assertThrows<UserError> { test.make(LinkerJDKTask(test.build, jdk(Machine.MACOS_AARCH64))) }
            // No Java 21 that runs here is known, so linking for the Mac fails, and the message
            // names the version it needs.
            assertTrue("Java 21" in e.message, e.message)
        }
    }

    @Test
    fun `repacked jars start with the manifest`() {
        val names = listOf("b.class", "META-INF/MANIFEST.MF", "META-INF/", "META-INF/A.SF", "a/")
        // The expected order is: the META-INF/ folder, then the manifest, then the other META-INF
        // entries, then the rest by name.
        assertEquals(listOf("META-INF/", "META-INF/MANIFEST.MF", "META-INF/A.SF", "a/", "b.class"),
            names.map(::ZipArchiveEntry).sortedWith(::sortZipEntryOrder).map { it.name })
    }
}
