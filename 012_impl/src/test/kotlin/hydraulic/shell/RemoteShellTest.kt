/*
 * Starts a throwaway OpenSSH server for the test and drives a remote Shell through commands, an
 * upload, a redirect, a failure and a deletion. Because server and client run on the same machine,
 * local paths under tmp are valid paths on the host, so remote writes can be checked with local
 * reads. The after-each hook stops sshd and clears the SSH folder property, so later tests read
 * the default folder.
 */
package hydraulic.shell

import java.net.ServerSocket
import java.net.Socket
import java.nio.file.FileSystems
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/**
 * Remote shells against an OpenSSH server started on a free loopback port, with a host key and an
 * authorized client key made for the test. Needs `/usr/sbin/sshd` and `ssh-keygen` (Debian's
 * openssh-server); skipped without them.
 */
class RemoteShellTest {
    @TempDir
    lateinit var tmp: Path

    /**
     * Null until startSshd launches the server, so stop does nothing for a test skipped before
     * that point.
     */
    private var sshd: Process? = null

    @AfterEach
    fun stop() {
        sshd?.destroy()
        sshd?.waitFor()
        System.clearProperty("hydraulic.shell.ssh-dir")
    }

    /**
     * Runs a helper program with the test's console and fails with the command line if it exits
     * non-zero.
     */
    private fun run(vararg command: String) = check(ProcessBuilder(*command).inheritIO().start().waitFor() == 0) { command.joinToString(" ") }

    /** Starts sshd and returns its port; the client's keys and known_hosts live in tmp/ssh. */
    private fun startSshd(): Int {
        assumeTrue(Path.of("/usr/sbin/sshd").exists(), "sshd is not installed")
        val ssh = tmp.resolve("ssh").createDirectories()
        // Empty passphrases keep both sshd and the client from prompting.
        run("ssh-keygen", "-q", "-t", "ecdsa", "-N", "", "-f", "$tmp/host_key")
        run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", "$ssh/id_ed25519")
        tmp.resolve("authorized_keys").writeText(ssh.resolve("id_ed25519.pub").readText())
        // Binding port 0 gets a free port from the system, and the socket is closed at once so
        // sshd can bind it.
        val port = ServerSocket(0).use { it.localPort }
        // StrictModes no stops sshd refusing keys over the ownership or modes of the temporary
        // folder, and internal-sftp serves the SFTP file system that remote shells open.
        tmp.resolve("sshd_config").writeText("""
            Port $port
            ListenAddress 127.0.0.1
            HostKey $tmp/host_key
            AuthorizedKeysFile $tmp/authorized_keys
            PidFile $tmp/sshd.pid
            StrictModes no
            UsePAM no
            PermitRootLogin prohibit-password
            Subsystem sftp internal-sftp
        """.trimIndent())
        // Run as root, sshd wants its privilege separation directory.
        if (System.getProperty("user.name") == "root") Path.of("/run/sshd").createDirectories()
        sshd = ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", "$tmp/sshd_config").inheritIO().start()
        // Polls for up to about ten seconds (100 tries, 100 ms apart) until a connection succeeds.
        repeat(100) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) {
                // Set only once sshd answers; the SSH connection reads it when loading keys and
                // known_hosts.
                System.setProperty("hydraulic.shell.ssh-dir", ssh.toString())
                return port
            }
            Thread.sleep(100)
        }
        error("sshd did not start")
    }

    @Test
    fun `a remote shell runs commands on the host, uploads and works on the host's files`() {
        val port = startSshd()
        val user = System.getProperty("user.name")
        val local = tmp.resolve("app.deb").apply { writeText("package") }
        val target = tmp.resolve("uploads")
        Shell.at("ssh://$user@127.0.0.1:$port").use { remote ->
            assertEquals(user, remote("whoami"))
            assertNotEquals(FileSystems.getDefault(), remote.dir().fileSystem)
            assertTrue(with(remote) { remote.path("/") / "tmp" }.let { java.nio.file.Files.isDirectory(it) })

            // target is a local path, and it also exists on the host because both are the same
            // machine.
            remote.cd(remote.path(target.toString()))
            remote.cp(local, "app.deb")
            assertEquals("package", target.resolve("app.deb").readText())
            assertEquals("package", remote("cat app.deb"))
            // The quoted assignment becomes an environment variable, and the redirect writes
            // out.txt in the remote current directory.
            remote("X='a b' sh -c 'echo \$X' >out.txt")
            assertEquals("a b\n", target.resolve("out.txt").readText())

            val failure = assertThrows<SubprocessFailed> { remote("sh -c 'echo broken; exit 3'") }
            assertEquals(3, failure.exitCode)
            assertTrue("broken" in failure.message!!)

            remote.rm(remote.dir())
            assertFalse(target.exists())
        }
        // The host was recorded on first contact, so a second connection checks its key.
        assertTrue(tmp.resolve("ssh/known_hosts").readText().contains("127.0.0.1"))
        Shell.at("ssh://$user@127.0.0.1:$port").use { assertEquals(user, it("whoami")) }
    }
}
