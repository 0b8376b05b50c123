package hydraulic.shell

import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import kotlin.io.path.createDirectories
import kotlin.io.path.createSymbolicLinkPointingTo
import kotlin.io.path.exists
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.readText
import kotlin.io.path.setPosixFilePermissions
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ShellTest {
    @TempDir
    lateinit var tmp: Path

    @Test
    fun `cp merges directory contents, puts files into directories or onto names, mv and rm`() {
        val src = tmp.resolve("src").createDirectories()
        src.resolve("sub").createDirectories()
        src.resolve("sub/f.txt").writeText("f")
        // The link target is relative, and the test checks that the copy in out stays a symbolic
        // link.
        src.resolve("link").createSymbolicLinkPointingTo(Path.of("sub/f.txt"))
        Shell.at(tmp.resolve("work")).use { shell ->
            shell.write("out/old.txt", "kept")
            shell.cp(src, "out")
            assertEquals(listOf("link", "old.txt", "sub"), shell.ls("out").map { it.fileName.toString() })
            assertTrue(shell.path("out/link").isSymbolicLink())

            val file = src.resolve("sub/f.txt")
            // These three calls show the destination forms: an existing directory, a path ending
            // in "/" (the directory is created and the file goes inside), and a plain name (the
            // new file name).
            shell.cp(file, shell.dir())
            shell.cp(file, "./new/")
            shell.cp(file, "renamed.txt")
            listOf("f.txt", "new/f.txt", "renamed.txt").forEach { assertEquals("f", shell.path(it).readText()) }

            // Moving onto an existing directory puts the source inside it, while moving onto a new
            // name renames.
            shell.mv("renamed.txt", "new")
            shell.mv(shell.path("new"), "moved")
            assertEquals(listOf("f.txt", "renamed.txt"), shell.ls("moved").map { it.fileName.toString() })
            // A glob in ls matches within the directory and returns full paths.
            assertEquals(listOf(shell.path("moved/renamed.txt")), shell.ls("moved/re*"))

            shell.rm("out")
            // Removing a path that doesn't exist must not throw.
            shell.rm("never-existed")
            assertFalse(shell.exists("out"))
            // Removing the copy must leave the source of the copy untouched.
            assertTrue(src.resolve("sub/f.txt").exists())
        }
    }

    @Test
    fun `cd blocks run in a created directory and restore the previous one, even on failure`() {
        Shell.at(tmp).use { shell ->
            assertEquals(tmp.resolve("a/b"), shell.cd("a/b") { shell.write("x", "1"); shell.dir() })
            assertEquals(tmp, shell.dir())
            // The previous directory must come back even when the block throws.
            assertThrows<IllegalStateException> { shell.cd("c") { error("boom") } }
            assertEquals(tmp, shell.dir())
            // Without a block, cd changes the directory for every later call.
            shell.cd("a")
            assertEquals("1", shell.path("b/x").readText())
            val tmpDir = shell.mktmp()
            // Closing deletes the directories made by mktmp. The use block closes the shell a
            // second time afterwards, so close must tolerate that.
            shell.close()
            assertFalse(tmpDir.exists())
        }
    }

    @Test
    fun `invoke handles quotes, env assignments, redirects, result types and failures`() {
        Shell.at(tmp).use { shell ->
            assertEquals(listOf("a b", "c"), shell.invoke<List<String>>("printf '%s\\n' 'a b' c"))
            // The backslash keeps Kotlin from templating the dollar sign, so sh sees it and
            // expands the assignment made before the command.
            val value: String = shell("GREETING='hi there' sh -c 'echo \"\$GREETING\"'")
            assertEquals("hi there", value)
            // A redirect target is resolved against the current directory, here sub.
            shell.cd("sub") { shell.invoke<Unit>("echo saved >out.txt") }
            assertEquals("saved\n", tmp.resolve("sub/out.txt").readText())
            // A log:debug redirect sends the output to the log, so the captured result is empty.
            assertEquals("", shell("echo logged >log:debug"))

            val e = assertThrows<SubprocessFailed> { shell("sh -c 'echo oops >&2; exit 3'") }
            assertEquals(3, e.exitCode)
            // The failure message must carry both the command and its stderr.
            assertTrue(e.message!!.contains("sh -c 'echo oops >&2; exit 3'") && e.message!!.contains("oops"), e.message)
            assertNull(e.signalName)
            // A process killed by a signal reports the signal's name.
            assertEquals("SIGTERM", assertThrows<SubprocessFailed> { shell("sh -c 'kill -TERM \$\$'") }.signalName)
        }
    }

    @Test
    fun `chmod applies symbolic and absolute modes to files and directories separately`() {
        val root = tmp.resolve("root").createDirectories()
        // Both starting modes are set explicitly so the expected results don't depend on the
        // umask.
        root.setPosixFilePermissions(PosixFilePermissions.fromString("rwxrwxr-x"))
        val file = root.resolve("f").apply { writeText("x") }
        file.setPosixFilePermissions(PosixFilePermissions.fromString("rw-rw-r--"))
        root.resolve("link").createSymbolicLinkPointingTo(file)
        Shell.at(tmp).use { shell ->
            shell.chmod("root", "g-w", "g-w")
            assertEquals("rwxr-xr-x" to "rw-r--r--", shell.getPermissionsAsString(root) to shell.getPermissionsAsString(file))
            // The first mode applies to files and the second to directories, and the root itself
            // counts as one of the directories.
            shell.chmod(root, "u+x,o=", "rwx------", false)
            assertEquals("rwx------" to "rwxr-----", shell.getPermissionsAsString(root) to shell.getPermissionsAsString(file))
            // An empty set leaves directories unchanged: root keeps rwx------.
            shell.chmod(root, PosixFilePermissions.fromString("r--------"), emptySet())
            assertEquals("rwx------" to "r--------", shell.getPermissionsAsString(root) to shell.getPermissionsAsString(file))
            // A symbolic mode that can't be parsed is rejected.
            assertThrows<IllegalArgumentException> { shell.chmod(root, "q+z", "") }
        }
    }

    @Test
    fun `xattr round trips and hashes are hex digests or the fingerprint`() {
        Shell.at(tmp).use { shell ->
            val file = shell.write("p.deb", "abc")
            // An attribute that was never set reads as null.
            assertNull(shell.xattr(file, "control"))
            shell.xattr(file, "control", "Package: p\n")
            assertEquals("Package: p\n", shell.xattr(file, "control"))
            // These are the standard digests of "abc", in lowercase hex.
            assertEquals("900150983cd24fb0d6963f7d28e17f72", shell.hash(file, "MD5"))
            assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", shell.sha256(file))
        }
    }
}
