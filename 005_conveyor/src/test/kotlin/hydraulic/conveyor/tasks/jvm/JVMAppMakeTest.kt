/*
 * Runs the whole JVM pipeline through TestProject.make on real jars. jars() compiles a module jar
 * and an app jar that carries a Linux native library. foreignJDK() packs JDKs that hold only a
 * release file, for Windows and the Mac. The Linux build uses the host's own JDK, so its launchers
 * and packages can be run and inspected; the Mac and Windows builds are checked by their files and
 * by the launcher settings embedded in them. A second test checks the error for a machine that has
 * jars but no JDK.
 */
package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.tasks.TestProject
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.factory.jvm.JDK
import hydraulic.factory.tasks.Gettable
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.nio.file.Path
import java.util.zip.ZipFile
import javax.tools.ToolProvider
import kotlin.io.path.copyTo
import kotlin.io.path.createDirectories
import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readBytes
import kotlin.io.path.readText
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import net.jsign.Signable
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import stubs.windows.TimestampServer

class JVMAppMakeTest {
    /**
     * JUnit fills this after the instance is built, which is why dir below is lazy.
     */
    @TempDir lateinit var tmp: Path

    // The JDK's tools run from the build's cache, here beneath a folder whose name has a space.
    private val dir by lazy { (tmp / "my app").createDirectories() }

    /**
     * The host JDK is the Linux JDK input, the source of the bundled native library, and is quoted
     * into the config.
     */
    private val javaHome = System.getProperty("java.home")

    /**
     * javac runs in process; 0 means the compile succeeded.
     */
    private fun javac(vararg args: String) = assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, *args))
    /**
     * The jar tool's output goes to the console, and a non-zero exit fails the test.
     */
    private fun jar(vararg args: String) = assertEquals(0, java.util.spi.ToolProvider.findFirst("jar").get().run(System.out, System.err, *args))

    /**
     * Compiles greeter.jar, the explicit module `greeter` (which requires java.logging), and hello.jar,
     * whose Main-Class Hello greets through it, with a Linux native library inside.
     */
    private fun jars() {
        (dir / "greeter/greeter").createDirectories()
        (dir / "greeter/module-info.java").writeText("module greeter { requires java.logging; exports greeter; }")
        (dir / "greeter/greeter/Greeter.java").writeText("""package greeter; public class Greeter { public static String greet(String[] a) { return "Hello " + String.join(",", a); } }""")
        (dir / "Hello.java").writeText("""public class Hello { public static void main(String[] a) { System.out.println(greeter.Greeter.greet(a) + " from " + System.getProperty("app.fsname") + " " + System.getProperty("app.version")); } }""")
        // The greeter module is compiled on its own, so its module-info makes greeter.jar an
        // explicit module.
        javac("-d", "$dir/classes/greeter", "$dir/greeter/module-info.java", "$dir/greeter/greeter/Greeter.java")
        // Hello is compiled with greeter on the class path, so hello.jar stays a plain jar.
        javac("-cp", "$dir/classes/greeter", "-d", "$dir/classes/hello", "$dir/Hello.java")
        // Any .so works as the library; under linux/x86-64 it counts as the LINUX_AMD64 library
        // that libsForMachine returns below.
        Path.of(javaHome, "lib/libjava.so").copyTo((dir / "classes/hello/linux/x86-64").createDirectories() / "libhello.so")
        jar("--create", "--file", "$dir/greeter.jar", "-C", "$dir/classes/greeter", ".")
        jar("--create", "--file", "$dir/hello.jar", "--main-class", "Hello", "-C", "$dir/classes/hello", ".")
    }

    /** A JDK archive [name] for a machine this host can't run: a release file under [home], and no jmods, so it is used unlinked. */
    private fun foreignJDK(name: String, home: String) = Shell.at(dir).use { shell ->
        val tree = shell.mktmp()
        // The version matches the Linux JDK; there are no jmods, so these runtimes are used
        // unlinked.
        shell.write(tree / home / "release", "JAVA_VERSION=\"17.0.1\"\n")
        // The extension picks the format, so the Windows JDK is a zip and the Mac JDK is a tar.
        if (name.endsWith(".zip")) shell.zip(tree, dir / name) else shell.tar(tree, dir / name)
    }

    @Test
    fun `make links a JVM app's runtime from its JDK and jars and lays out its Linux, Mac and Windows apps`() {
        jars()
        foreignJDK("win.zip", "jdk-17.0.1")
        foreignJDK("mac.tar.gz", "jdk-17.0.1.jdk/Contents/Home")
        // "detect" asks for a module scan, and greeter is named as well. extract-native-libraries
        // moves libhello.so out of its jar, and cli.hello-cli adds a second launcher for Hello.
        val project = TestProject(dir, """app { inputs = [ hello.jar, greeter.jar ], jvm { linux.amd64.inputs = [ "$javaHome" ], windows.amd64.inputs = [ win.zip ], mac.amd64.inputs = [ mac.tar.gz ], modules = [ detect, greeter ], extract-native-libraries = true, cli.hello-cli = Hello } }""")
        val linux = Machine.LINUX_AMD64
        project.make<Path>("jdk-inputs", linux)
        // The output of jdk-inputs is the JDK folder itself, so its release file is at the top.
        assertTrue((project.output / "release").exists())

        val jars = project.make<ProcessedJarsTask.JarInfo>("processed-jars", linux).obj!!
        // java.logging comes only from greeter's requires; Hello needs only java.base.
        assertEquals(setOf("java.base", "java.logging"), jars.requiredJDKModules)
        assertEquals(listOf("greeter"), jars.explicitModules.map { it.moduleName })
        assertEquals(listOf("libhello.so"), jars.libsForMachine(linux).map { it.name })
        // Once extracted, the library is no longer inside hello.jar.
        ZipFile(jars.jars.single { it.name == "hello.jar" }.toFile()).use { assertNull(it.getEntry("linux/x86-64/libhello.so")) }

        // The result is the set of module names on the MODULES line of the linked runtime's
        // release file.
        fun modules(task: String) = project.make<JDK>(task, linux).obj!!.path.resolve("release").readText().substringAfter("MODULES=\"").substringBefore('"').split(' ').toSet()
        val app = setOf("greeter", "hydraulic.conveyor.launcher", "dev.hydraulic.conveyor.control")
        // The linked runtime holds the app's module, the two launcher modules and the modules the
        // jars need, and nothing more.
        assertEquals(app + "java.base" + "java.logging", modules("jvm"))
        // The dev JDK is a superset, including at least the compiler.
        assertTrue(modules("dev-jdk").containsAll(app + "jdk.compiler"))

        project.make<Path>("linux-app", linux)
        Shell.at(dir).use { shell ->
            assertEquals("Hello a,b from hello 1.0", shell("'${project.output}/bin/hello' a b"))
            // With no arguments, the empty join leaves two spaces before "from".
            assertEquals("Hello  from hello 1.0", shell("'${project.output}/bin/hello-cli'"))
            // The linked module stays off the class path.
            assertEquals(listOf("hello.jar", "libhello.so"), (project.output / "lib/app").listDirectoryEntries().map { it.name }.sorted())
            val deb = project.make<Path>("debian-package", linux).obj!!
            assertTrue("Package: hello" in shell<String>("dpkg-deb -I '$deb'"))
            // The linked runtime's modules image is installed under usr/lib/hello.
            assertTrue(shell<String>("dpkg-deb -c '$deb'").lines().any { it.endsWith(" usr/lib/hello/lib/runtime/lib/modules") })
        }
        // A cli entry named "hello" collides with the main launcher's name.
        val e = assertThrows<UserError> { project.make<Path>("linux-app", linux, "app.jvm.cli.hello" to "Hello") }
        assertTrue("same binary name" in e.message, e.message)

        // jdeps can't scan against the stand-in JDKs, so the modules are named.
        val named = "app.jvm.modules" to "[ java.base ]"
        // The mac-app result is read through the task as Gettable, via its pathToGet.
        val mac = (project.make<Any>("mac-app", Machine.MACOS_AMD64, named).task as Gettable).pathToGet / "Hello.app/Contents"
        for (file in listOf("MacOS/hello-cli", "app/greeter.jar", "runtime/Contents/Home/release", "_CodeSignature/CodeResources")) assertTrue((mac / file).exists(), file)
        // The launcher's text holds its settings, one per line: the runtime, the main class, and a
        // ':'-separated class path relative to <bin>.
        assertTrue("\n<bin>/../runtime/Contents/Home\nHello\n-Djava.class.path=<bin>/../app/greeter.jar:<bin>/../app/hello.jar\n" in (mac / "MacOS/hello").readText())

        // The launchers are signed, timestamped by the stand-in; the install script names the app installer file, here named after the publisher.
        TimestampServer().use { project.make<Path>("app-installer", Machine.WINDOWS_AMD64, named, "app.windows.timestamping-server" to it.url, "app.windows.manifests.msix.append-publisher-id-to-appinstaller" to "true") }
        // The name is built from the publisher id computed for "CN=Hello".
        val appInstaller = "hello-${MSIXPackageIdentity.computeMSIXPublisherId("CN=Hello")}.appinstaller"
        assertTrue((project.output / appInstaller).exists() && "\$AppInstallerFile = \"$appInstaller\"" in (project.output / "install.ps1").readText())
        ZipFile((project.output / "hello-1.0.x64.msix").toFile()).use { z ->
            for (file in listOf("hello-cli.exe", "app/hello.jar", "app/launcher.jar", "runtime/release")) assertTrue(z.getEntry(file) != null, file)
            val exe = (dir / "hello.exe").apply { writeBytes(z.getInputStream(z.getEntry("hello.exe")).readAllBytes()) }
            // Exactly one signature is expected on the Windows launcher.
            Signable.of(exe.toFile()).use { assertEquals(1, it.signatures.size) }
            val settings = exe.readBytes().decodeToString()
            // The Windows settings put the runtime beside <bin>, separate paths with ';', and put
            // launcher.jar and control.jar on the module path.
            assertTrue("\n<bin>/runtime\nHello\n-Djava.class.path=<bin>/app/greeter.jar;<bin>/app/hello.jar\n--module-path=<bin>/app/launcher.jar;<bin>/app/control.jar\n" in settings, settings)
        }
    }

    @Test
    fun `an app whose inputs hold jars but no JDK for the machine is refused`() {
        jars()
        val project = TestProject(dir, """app { inputs = [ hello.jar ], jvm.linux.amd64.inputs = [ "$javaHome" ] }""")
        // Only linux.amd64 has a JDK input, so the aarch64 build has jars and no JDK.
        val e = assertThrows<UserError> { project.make<Path>("linux-app", Machine.LINUX_AARCH64) }
        assertTrue("include JAR files, but there is no JDK" in e.message, e.message)
    }
}
