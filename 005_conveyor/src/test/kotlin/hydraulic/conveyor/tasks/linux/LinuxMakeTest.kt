/*
 * Runs the Linux tasks through TestProject.make and checks their results with the real tools:
 * running the launched program, tar, dpkg-deb, ar, apt-get, sshd and dpkg. project() writes a
 * script input and its config. run() executes a tool and fails with its output on a non-zero exit.
 * The tests go from the app folder to the package contents and tarball, Debian and server
 * packages, a signed apt repository, compression and reproducibility, and finally a deployment
 * over SSH to this machine.
 */
package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.tasks.TestProject
import hydraulic.utils.error.UserError
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.isExecutable
import kotlin.io.path.name
import kotlin.io.path.readBytes
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** The Linux tasks through `conveyor make`, for a native app whose main program is a shell script. */
class LinuxMakeTest {
    /**
     * run is shared by every test here.
     */
    companion object {
        /** Runs [command], failing with its output unless it exits 0; returns the output. */
        fun run(vararg command: String, dir: Path? = null): String {
            // stderr is merged into stdout so a failure shows everything; a null dir keeps the
            // current working directory.
            val process = ProcessBuilder(*command).directory(dir?.toFile()).redirectErrorStream(true).start()
            // The output is read to the end before waitFor, so a full pipe can't block the
            // process.
            val output = process.inputStream.readAllBytes().decodeToString()
            assertEquals(0, process.waitFor(), "${command.joinToString(" ")}: $output")
            return output
        }
    }

    @TempDir lateinit var dir: Path

    /** A project in [at] whose Linux input is `bin/hello`, a script printing "hello", from the vendor Acme. */
    private fun project(extra: String = "", at: Path = dir) = TestProject(at, "app { vendor = Acme, linux.inputs = [ \"hello.sh -> bin/hello\" ]\n$extra }").also {
        at.resolve("hello.sh").writeText("#!/bin/sh\necho hello\n")
        // setExecutable with ownerOnly false makes the script executable for everyone.
        at.resolve("hello.sh").toFile().setExecutable(true, false)
    }

    @Test
    fun `make linux-app, app, linux-package-contents and linux-tarball lay out the app`() {
        val project = project()
        project.make<Path>("linux-app", Machine.LINUX_AMD64)
        // The output of linux-app is the app folder, so its bin/hello runs directly.
        assertEquals("hello\n", run("${project.output}/bin/hello"))
        assertEquals("hello\n", run("${project.make<Path>("app", Machine.LINUX_AMD64).obj}/bin/hello"))

        project.make<Path>("linux-package-contents", Machine.LINUX_AMD64)
        val root = project.output
        assertTrue((root / "usr/lib/acme-hello/bin/hello").isExecutable())
        // The install folder's name is the vendor joined to the fsname, and usr/bin has an
        // absolute symlink into it.
        assertEquals(Path.of("/usr/lib/acme-hello/bin/hello"), (root / "usr/bin/hello").readSymbolicLink())
        assertTrue((root / "usr/share/icons/hicolor/256x256/apps/localhost.hello.png").exists())
        assertTrue("Exec=/usr/lib/acme-hello/bin/hello %U" in (root / "usr/share/applications/localhost.hello.desktop").readText())

        project.make<Path>("linux-tarball", Machine.LINUX_AMD64)
        // tzvf lists each entry with its mode and owner, which the patterns below match.
        val listing = run("tar", "tzvf", "${project.output}/hello-1.0-linux-amd64.tar.gz").lines()
        // Each entry is a full-line regex; the launcher must be 0755 and owned by root/root.
        for (file in listOf("-rwxr-xr-x root/root .* acme-hello/bin/hello", ".* acme-hello/localhost.hello.desktop", ".* acme-hello/icon.png"))
            assertTrue(listing.any { Regex(file).matches(it) }, "$file in\n" + listing.joinToString("\n"))
    }

    @Test
    fun `make debian-package, package, debian-server-package and apt-repository give well-formed packages and a signed repository`() {
        val project = project()
        val deb = project.make<Path>("debian-package", Machine.LINUX_AMD64).obj!!
        // The file name is package_version_architecture.deb.
        assertEquals("acme-hello_1.0_amd64.deb", deb.name)
        val info = run("dpkg-deb", "-I", deb.toString()).lines()
        // dpkg-deb -I indents each control field by one space, hence the leading space.
        for (field in listOf("Package: acme-hello", "Version: 1.0", "Architecture: amd64", "Description: Hello")) assertTrue(" $field" in info, "$field in $info")
        val unpacked = dir / "unpacked"
        run("dpkg-deb", "-x", deb.toString(), unpacked.toString())
        // A site on localhost is laid out nested: the repository is in debian/.
        assertEquals("deb [signed-by=/usr/share/keyrings/acme-hello-archive-keyring.gpg] http://localhost:1/hello debian/\n",
            (unpacked / "etc/apt/sources.list.d/acme-hello.list").readText())
        // On Linux, "package" gives the same file as debian-package.
        assertEquals(deb, project.make<Path>("package", Machine.LINUX_AMD64).obj)

        val server = project.make<Path>("debian-server-package", Machine.LINUX_AMD64).obj!!
        val serverInfo = run("dpkg-deb", "-I", server.toString())
        // The server package is in section net and has a postinst script.
        assertTrue(" Section: net" in serverInfo.lines() && "postinst" in serverInfo, serverInfo)
        // The server package also installs a systemd unit named after the package.
        assertTrue("lib/systemd/system/acme-hello.service" in run("dpkg-deb", "-c", server.toString()))

        project.make<Path>("apt-repository", Machine.LINUX_AMD64)
        // apt reads the repository with the key the package installs: it checks the signature, the
        // index hashes and the package's size and hash when it downloads it.
        val apt = dir / "apt"
        // apt needs these folders, including the partial ones, to exist before it runs.
        listOf("lists/partial", "cache/archives/partial", "download").forEach { (apt / it).createDirectories() }
        (apt / "sources.list").writeText("deb [signed-by=$unpacked/usr/share/keyrings/acme-hello-archive-keyring.gpg] file:${project.output} debian/\n")
        // apt keeps its state in the test's folder and, as root, reads it without dropping to its own user.
        val options = listOf("Dir::State::Lists=$apt/lists", "Dir::Cache=$apt/cache", "Dir::Etc::SourceList=$apt/sources.list",
            "Dir::Etc::SourceParts=$apt/none", "APT::Sandbox::User=" + System.getProperty("user.name")).flatMap { listOf("-o", it) }.toTypedArray()
        run("apt-get", *options, "update")
        run("apt-get", *options, "download", "acme-hello", dir = apt / "download")
        // The downloaded file must match the built package byte for byte.
        assertArrayEquals(deb.readBytes(), (apt / "download" / deb.name).readBytes())
        val repo = project.output / "debian"
        // InRelease is the clear-signed form, so it contains the text of Release.
        assertTrue((repo / "Release").readText() in (repo / "InRelease").readText())
    }

    @Test
    fun `the package's members are compressed as their names say, the same inputs give the same bytes, and a root key is needed`() {
        // Each pair is a compression level and the suffix expected on the members, with none for
        // "none".
        for (level in listOf("none" to "", "low" to ".gz", "high" to ".xz")) {
            val deb = project().make<Path>("debian-server-package", Machine.LINUX_AMD64, "app.linux.compression-level" to level.first).obj!!
            // ar t lists the members in order, so the order is checked as well.
            assertEquals("debian-binary\ncontrol.tar${level.second}\ndata.tar${level.second}\n", run("ar", "t", deb.toString()))
            assertTrue("bin/hello" in run("dpkg-deb", "-c", deb.toString()))
        }
        val first = project().make<Path>("debian-server-package", Machine.LINUX_AMD64).obj!!
        // A second project in another folder must give identical bytes, so the result can depend
        // on neither the path nor the build time.
        val again = project(at = (dir / "again").createDirectories()).make<Path>("debian-server-package", Machine.LINUX_AMD64).obj!!
        assertArrayEquals(first.readBytes(), again.readBytes())

        // signing-key = null removes the key, and the error tells the user how to make one.
        val keyless = project("signing-key = null", (dir / "keyless").createDirectories())
        assertTrue("conveyor keys generate" in assertThrows<UserError> { keyless.make<Path>("debian-package", Machine.LINUX_AMD64) }.message)
    }

    @Test
    fun `make deployment installs the server package with apt on each host over SSH`() {
        // The package is installed on this machine for real, as root, and purged afterwards.
        assumeTrue(System.getProperty("user.name") == "root" && Path.of("/usr/sbin/sshd").exists(), "needs root and sshd")
        val ssh = (dir / "ssh").createDirectories()
        // Empty passphrases let sshd and the client use the keys without asking.
        run("ssh-keygen", "-q", "-t", "ecdsa", "-N", "", "-f", "$dir/host_key")
        run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", "$ssh/id_ed25519")
        // The port is one the system had free a moment ago.
        val port = ServerSocket(0).use { it.localPort }
        (dir / "sshd_config").writeText("Port $port\nListenAddress 127.0.0.1\nHostKey $dir/host_key\nAuthorizedKeysFile $ssh/id_ed25519.pub\n" +
            "PidFile $dir/sshd.pid\nStrictModes no\nUsePAM no\nPermitRootLogin prohibit-password\nSubsystem sftp internal-sftp\n")
        // sshd refuses to start without this folder.
        Path.of("/run/sshd").createDirectories()
        val sshd = ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", "$dir/sshd_config").redirectErrorStream(true).redirectOutput(dir.resolve("sshd.log").toFile()).start()
        // This points the build's SSH client at the folder that holds the client key.
        System.setProperty("hydraulic.shell.ssh-dir", ssh.toString())
        try {
            // Waits up to about 10 seconds, in 100 ms steps, until sshd accepts connections.
            for (attempt in 1..100) if (runCatching { Socket("127.0.0.1", port).close() }.isFailure) Thread.sleep(100) else break
            project().make<Any>("deployment", Machine.LINUX_AMD64, "app.deploy.to" to "[ \"127.0.0.1:$port\" ]")
            assertTrue("Status: install ok installed" in run("dpkg", "-s", "acme-hello"))
            assertEquals("hello\n", run("/usr/bin/hello"))
            assertTrue(Path.of("/lib/systemd/system/acme-hello.service").exists())
            // The upload is removed once the install is done.
            assertFalse(Path.of("/root/.conveyor-uploads").exists(), "the upload is removed once installed")
        } finally {
            // Purges even when the test fails, so the package never stays installed.
            ProcessBuilder("dpkg", "--purge", "acme-hello").start().waitFor()
            System.clearProperty("hydraulic.shell.ssh-dir")
            sshd.destroy()
            sshd.waitFor()
        }
    }
}
