package hydraulic.conveyor.jvm

import dev.hydraulic.types.machines.Machine
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.nio.file.Path
import javax.tools.ToolProvider
import kotlin.io.path.div
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class JVMLauncherTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `the Linux launcher runs the main class on the runtime its settings name, through the launcher module`() {
        (dir / "Hello.java").writeText("""public class Hello { public static void main(String[] a) { System.out.println("Hello " + String.join(",", a) + " from " + System.getProperty("app.fsname")); } }""")
        // A result of 0 means Hello.class was compiled into dir/app, which the class path below
        // names.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", (dir / "app").toString(), (dir / "Hello.java").toString()))
        val launchers = Path.of(System.getProperty("app.dir"), "launchers")
        // The runtime here is the JDK the test runs on, so the launcher and control modules come from the module path.
        val launcher = JVMLauncher("hello", Machine.LINUX_AMD64, JVMEntryPoint("Hello", null)).writeTo(dir / "bin", System.getProperty("java.home"), listOf(
            "-Djava.class.path=<bin>/../app",
            "--module-path=$launchers/launcher.jar:$launchers/control.jar",
            "--add-modules=hydraulic.conveyor.launcher",
            "-Dapp.fsname=hello"
        ))
        // The output proves three things: the arguments are forwarded in order, the -D setting
        // reaches the JVM, and the exit succeeds.
        assertEquals("Hello a,b from hello", Shell.at(dir).use { it("'$launcher' a b") })

        // One option of SETTINGS_SPACE characters can't fit in the launcher's fixed settings area,
        // so it must be refused as a user error.
        val e = assertThrows<UserError> { JVMLauncher("big", Machine.LINUX_AMD64, JVMEntryPoint("Hello", null)).writeTo(dir / "bin", "rt", listOf("x".repeat(JVMLauncher.SETTINGS_SPACE))) }
        assertTrue("more than the launcher has room for" in e.message, e.message)
    }
}
