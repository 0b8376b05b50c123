/*
 * Runs a Shell rooted in a temporary folder through downloads and archives: wget against a local
 * HTTP server, zip and unzip, tar in each supported compression with deterministic output, and a
 * deb whose members are extracted in turn. The sample tree holds an executable with a restricted
 * mode, a nested file and a relative symlink, so each round trip checks content, permissions and
 * links together. Assertions read results both through the shell and directly from tmp, which pins
 * down where each call writes.
 */
package hydraulic.shell

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import java.nio.file.attribute.PosixFilePermissions
import java.time.Instant
import kotlin.io.path.createDirectories
import kotlin.io.path.createSymbolicLinkPointingTo
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import kotlin.io.path.outputStream
import kotlin.io.path.readBytes
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.readText
import kotlin.io.path.setPosixFilePermissions
import kotlin.io.path.writeText
import org.apache.commons.compress.archivers.ar.ArArchiveEntry
import org.apache.commons.compress.archivers.ar.ArArchiveOutputStream
import org.apache.commons.compress.archivers.zip.ZipFile
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ShellArchivesAndDownloadsTest {
    @TempDir
    lateinit var tmp: Path

    /** a.sh (rwxr-x---), sub/b.txt, and link -> a.sh. */
    private fun sampleTree(root: Path): Path {
        root.resolve("sub").createDirectories()
        root.resolve("a.sh").writeText("#!/bin/sh\n")
        root.resolve("a.sh").setPosixFilePermissions(PosixFilePermissions.fromString("rwxr-x---"))
        root.resolve("sub/b.txt").writeText("bee")
        root.resolve("link").createSymbolicLinkPointingTo(Path.of("a.sh"))
        return root
    }

    /**
     * Serves three fixed replies on a loopback port chosen by the system and stops the server even
     * if the block throws. The base URI ends in a slash, so relative resolves keep its root.
     */
    private fun serve(block: (URI) -> Unit) {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        fun reply(path: String, status: Int, body: String, vararg headers: Pair<String, String>) = server.createContext(path) { ex ->
            headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            // The length in chars equals the byte count only because every body here is ASCII.
            ex.sendResponseHeaders(status, body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        reply("/files/data.bin", 200, "payload")
        reply("/download", 200, "named", "Content-Disposition" to "attachment; filename=\"report.txt\"")
        reply("/missing", 404, "not here")
        server.start()
        try {
            block(URI("http://127.0.0.1:${server.address.port}/"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `wget saves into a directory under the URL or Content-Disposition name, or to a given file`() = serve { base ->
        Shell.at(tmp).use { shell ->
            assertEquals("payload", shell.wget(base.resolve("files/data.bin")).also { assertEquals(tmp.resolve("data.bin"), it) }.readText())
            // With no target file given, the Content-Disposition filename wins over the URL's last
            // segment.
            assertEquals(tmp.resolve("report.txt"), shell.wget(base.resolve("download")))
            // An explicit file path overrides both names.
            assertEquals("named", shell.wget(base.resolve("download"), shell.path("chosen.txt")).readText())
        }
    }

    @Test
    fun `wget HTTP errors throw HttpException, after saving the body only with saveErrors`() = serve { base ->
        Shell.at(tmp).use { shell ->
            val url = base.resolve("missing")
            val e = assertThrows<Shell.HttpException> { shell.wget(url) }
            assertEquals(404, e.statusCode)
            // Without saveErrors, nothing is written for the failed request.
            assertFalse(tmp.resolve("missing").exists())
            // With saveErrors, the body is saved under the URL's name, yet the call still throws.
            assertThrows<Shell.HttpException> { shell.wget(url, options = Shell.WgetOptions(saveErrors = true)) }
            assertEquals("not here", tmp.resolve("missing").readText())
        }
    }

    @Test
    fun `zip of a tree keeps files, modes and symlinks, and unzip restores them`() {
        val src = sampleTree(tmp.resolve("src"))
        // A dangling link checks that links are stored without reading their targets.
        src.resolve("dangling").createSymbolicLinkPointingTo(Path.of("nowhere"))
        Shell.at(tmp).use { shell ->
            shell.zip(src, shell.path("out.zip"))
            ZipFile.builder().setPath(tmp.resolve("out.zip")).get().use { zip ->
                assertEquals(listOf("a.sh", "dangling", "link", "sub/", "sub/b.txt"), zip.entries.toList().map { it.name }.sorted())
                // Masking with 0x1ff keeps the nine permission bits and drops the file type, so
                // rwxr-x--- reads as 750 in octal.
                assertEquals("750", Integer.toOctalString(zip.getEntry("a.sh").unixMode and 0x1ff))
                assertEquals("a.sh", zip.getUnixSymlink(zip.getEntry("link")))
                assertEquals("nowhere", zip.getUnixSymlink(zip.getEntry("dangling")))
                assertEquals("bee", zip.getInputStream(zip.getEntry("sub/b.txt")).readAllBytes().decodeToString())
            }
            shell.unzip(shell.path("out.zip"), shell.path("back"))
            // unzipImpl recreates the link with the target text the zip recorded, which is still
            // relative.
            assertEquals(Path.of("a.sh"), tmp.resolve("back/link").readSymbolicLink())
            assertEquals("rwxr-x---", shell.getPermissionsAsString(tmp.resolve("back/a.sh")))
            assertEquals("bee", tmp.resolve("back/sub/b.txt").readText())
        }
    }

    @Test
    fun `tar is deterministic, compressed by suffix, and extracts back with links and modes`() {
        val src = sampleTree(tmp.resolve("src"))
        Shell.at(tmp).use { shell ->
            shell.symLinkFollowing = Shell.SymlinkFollowing.NEVER_FOLLOW
            // A fixed mtime replaces each file's own time in the headers, which is why changing
            // b.txt's time below must leave the bytes unchanged.
            shell.tarOptions.mtime = Instant.parse("2010-01-01T00:01:00Z")
            shell.tarOptions.userName = "root"
            shell.tar(src, shell.path("one.tar.gz"))
            Files.setLastModifiedTime(src.resolve("sub/b.txt"), FileTime.from(Instant.parse("2020-01-01T00:00:00Z")))
            shell.tar(src, shell.path("two.tar.gz"))
            // Equal bytes also rely on the sorted entry order and the fixed owner fields.
            assertArrayEquals(tmp.resolve("one.tar.gz").readBytes(), tmp.resolve("two.tar.gz").readBytes())
            // The first byte confirms that the .tar.gz suffix picked a compressed format.
            assertEquals(0x1f, tmp.resolve("one.tar.gz").readBytes()[0].toInt())

            shell.tar(src, shell.path("data.tar.xz"))
            // The byte is masked to 0..255 because Kotlin bytes are signed and this value is above
            // 127.
            assertEquals(0xfd, tmp.resolve("data.tar.xz").readBytes()[0].toInt() and 0xff)
            shell.tar(src, shell.path("plain.tar"))
            // An uncompressed tar begins with the first entry's name, and a.sh sorts first among
            // a.sh, link and sub.
            assertEquals("a.sh", String(tmp.resolve("plain.tar").readBytes(), 0, 4))
            // compressorFor refuses the unknown suffix before any entry is written.
            assertThrows<IllegalArgumentException> { shell.tar(src, shell.path("data.tar.zz")) }

            // The name contains .tar without ending in it, so extractTar reads the compression
            // from the content.
            shell.extract(shell.path("data.tar.xz"), "x")
            assertEquals(Path.of("a.sh"), tmp.resolve("x/link").readSymbolicLink())
            assertEquals("rwxr-x---", shell.getPermissionsAsString(tmp.resolve("x/a.sh")))
            assertEquals("bee", tmp.resolve("x/sub/b.txt").readText())
        }
    }

    @Test
    fun `extract of a deb writes its ar members, whose tarballs extract in turn`() {
        val src = sampleTree(tmp.resolve("src"))
        Shell.at(tmp).use { shell ->
            shell.tar(src, shell.path("data.tar.gz"))
            // Builds a deb by hand as an ar archive holding the two members the test needs.
            ArArchiveOutputStream(tmp.resolve("app.deb").outputStream()).use { ar ->
                ar.putArchiveEntry(ArArchiveEntry("debian-binary", 4))
                ar.write("2.0\n".toByteArray())
                ar.closeArchiveEntry()
                ar.putArchiveEntry(ArArchiveEntry("data.tar.gz", Files.size(tmp.resolve("data.tar.gz"))))
                tmp.resolve("data.tar.gz").inputStream().use { it.transferTo(ar) }
                ar.closeArchiveEntry()
            }
            // Inside the block, relative paths resolve under app, so the deb's members land there.
            shell.cd("app") {
                shell.extract(tmp.resolve("app.deb"))
                assertEquals("2.0\n", shell.path("debian-binary").readText())
                // The glob matches the single data tarball taken from the deb, and "data" resolves
                // under app, as the assertion after the block shows.
                shell.extract(shell.ls("data.tar*").single(), "data")
            }
            assertEquals("bee", tmp.resolve("app/data/sub/b.txt").readText())
        }
    }
}
