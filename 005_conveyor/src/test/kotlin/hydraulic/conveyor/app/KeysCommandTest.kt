package hydraulic.conveyor.app

import hydraulic.app.impl.ProgramResult
import hydraulic.app.impl.runProgram
import java.nio.file.Path
import java.security.KeyStore
import kotlin.io.path.appendText
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import kotlin.io.path.readBytes
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class KeysCommandTest {
    @TempDir
    lateinit var dir: Path

    private val defaults get() = dir.resolve("conf/defaults.conf")

    private fun conveyor(vararg args: String, input: String? = null): ProgramResult =
        runProgram(ConveyorApplication::class.java.name, dir, "--conf-dir", "conf", *args, terminalInput = input)

    @BeforeEach
    fun config() {
        dir.resolve("conveyor.conf").writeText(
            """
            app {
              fsname = hello
              version = 1.0
              display-name = Hello
              site.base-url = "localhost:8080/hello"
              inputs = [ hello.txt ]
            }
            """.trimIndent()
        )
        dir.resolve("hello.txt").writeText("hi")
    }

    @Test
    fun `generate writes the root key and two CSRs, and won't replace the key`() {
        val result = conveyor("keys", "generate", "--no-passphrase", "-o", "csrs", "-s", "CN=Test")
        assertEquals(0, result.exitCode, result.toString())
        assertTrue(defaults.readText().contains("signing-key"))
        for (name in listOf("apple", "windows"))
            assertTrue(dir.resolve("csrs/$name.csr").readText().startsWith("-----BEGIN CERTIFICATE REQUEST-----"))

        val before = defaults.readText()
        conveyor("keys", "generate", "--no-passphrase").let {
            assertEquals(2, it.exitCode, it.toString())
            assertTrue(it.err.contains("already holds a root key"), it.toString())
        }
        assertEquals(before, defaults.readText())
    }

    @Test
    fun `passphrase re-encrypts the key in place and refuses a wrong one`() {
        conveyor("keys", "generate", "--no-passphrase")
        defaults.writeText(defaults.readText() + "\n// Kept as it is.\nother.key = 1\n")
        val plain = defaults.readText()

        val changed = conveyor("keys", "passphrase", input = "\nsecret\nsecret\n")
        assertTrue(changed.out.contains("Passphrase changed."), changed.toString())
        val encrypted = defaults.readText()
        assertNotEquals(plain, encrypted)
        assertTrue(encrypted.endsWith("\n// Kept as it is.\nother.key = 1\n"), encrypted)

        val refused = conveyor("keys", "passphrase", input = "wrong\n")
        assertTrue(refused.out.contains("passphrase for the root key is wrong"), refused.toString())
        assertEquals(encrypted, defaults.readText())

        // Using the key now needs the passphrase, which can't be asked for without a terminal.
        assertEquals(2, conveyor("keys", "export", "-o", "a").exitCode)
        assertEquals(0, conveyor("keys", "export", "-o", "b", input = "secret\n").exitCode)
        assertTrue(dir.resolve("b/windows.key").exists())
    }

    @Test
    fun `export writes the derived keys, skips existing files and derives the same keys each time`() {
        conveyor("keys", "generate", "--no-passphrase")
        val first = conveyor("keys", "export", "-o", "one")
        assertEquals(0, first.exitCode, first.toString())
        val files = listOf("apple.p12", "windows.key", "sparkle.key", "gpg.key")
        for (f in files) assertTrue(dir.resolve("one/$f").exists(), f)
        assertTrue(dir.resolve("one/windows.key").readText().startsWith("-----BEGIN PRIVATE KEY-----"))

        val again = conveyor("keys", "export", "-o", "one")
        assertEquals(4, again.out.lines().count { it.startsWith("Skipping") }, again.toString())

        dir.resolve("two").createDirectories()
        conveyor("keys", "export", "-o", "two")
        for (f in listOf("windows.key", "sparkle.key")) assertArrayEquals(dir.resolve("one/$f").readBytes(), dir.resolve("two/$f").readBytes(), f)
        fun appleCert(d: String) = KeyStore.getInstance("PKCS12").apply {
            dir.resolve("$d/apple.p12").inputStream().use { load(it, "conveyor".toCharArray()) }
        }.let { it.getCertificate(it.aliases().nextElement()).encoded }
        assertArrayEquals(appleCert("one"), appleCert("two"))

        // The other spelling of a self-signed certificate, and no Linux section.
        dir.resolve("conveyor.conf").appendText("\napp.mac.certificate = \"self signed by CN=Acme\"\napp.linux = null\n")
        val noLinux = conveyor("keys", "export", "-o", "three")
        assertEquals(0, noLinux.exitCode, noLinux.toString())
        assertTrue("Not exporting Linux keys" in noLinux.out && !dir.resolve("three/gpg.key").exists(), noLinux.toString())
        assertTrue(dir.resolve("three/apple.p12").exists())
    }

    @Test
    fun `migrating to the keyring without one is a user error`() {
        conveyor("keys", "generate", "--no-passphrase")
        val result = conveyor("keys", "migrate-to-keyring")
        assertEquals(2, result.exitCode, result.toString())
        assertTrue(result.err.contains("No usable keyring"), result.toString())
        assertFalse(defaults.readText().contains("keyring"))
    }
}
