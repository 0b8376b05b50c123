/*
 * Tests the standard tasks against a real disk cache in a temporary directory, with a local HTTP
 * server for URL imports. The layout test brings files, globs, directories, zip archives and
 * downloads into one tree through remap rules, checks every resulting path, and then checks that
 * editing an input file rebuilds the tree. The other tests cover missing and empty inputs, a zip
 * and a tar round trip through ArchiveTask, and reading a JDK's release file.
 */
package hydraulic.factory

import com.sun.net.httpserver.HttpServer
import com.typesafe.config.ConfigFactory
import hydraulic.diskcache.LocalDiskCache
import hydraulic.factory.builds.Build
import hydraulic.factory.config.AbstractLayoutTreeTask
import hydraulic.factory.config.InputDefinition
import hydraulic.factory.jvm.JDK
import hydraulic.factory.tasks.std.ArchiveTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.div
import kotlin.io.path.outputStream
import kotlin.io.path.readBytes
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class TasksTest {
    @TempDir lateinit var tmp: Path
    private lateinit var cache: LocalDiskCache
    private lateinit var build: TestBuild

    @BeforeEach fun openCache() {
        cache = LocalDiskCache(tmp / "cache", LocalDiskCache.Configuration(1L shl 30, 0)).open()
        build = TestBuild(tmp / "out", cache)
    }

    @AfterEach fun closeCache() = cache.close()

    /**
     * Imports only what it is given; allowEmpty lets a task that imports nothing pass instead of
     * failing.
     */
    class LayoutTask(
        build: Build, private val defs: List<InputDefinition>, private val urls: List<Pair<URI, List<String>>> = emptyList(),
        private val allowEmpty: Boolean = false
    ) : AbstractLayoutTreeTask(build, 1) {
        override fun calculateImports() {
            zeroImportsAreAnError = !allowEmpty
            importFromInputDefinitions(defs)
            for ((url, remap) in urls) importURL(url, remap = remap)
        }
    }

    /**
     * Creates missing parent directories and returns the path, so callers can go on with .parent.
     */
    private fun write(path: Path, text: String) = path.apply { parent.createDirectories(); writeText(text) }

    /**
     * Every entry holds its own name as content, which is enough for layout checks by path.
     */
    private fun zip(path: Path, vararg names: String) = ZipOutputStream(path.outputStream()).use { out ->
        for (name in names) {
            out.putNextEntry(ZipEntry(name))
            out.write(name.toByteArray())
        }
    }

    /**
     * Only regular files, as "/"-joined relative paths sorted by name, so the comparison ignores
     * walk order and empty directories.
     */
    private fun tree(root: Path): List<String> = Files.walk(root).use { paths ->
        paths.filter { Files.isRegularFile(it) }.map { root.relativize(it).joinToString("/") }.sorted().toList()
    }

    @Test
    fun `layout of files, globs, directories, archives and URLs`() {
        val input = tmp / "in"
        write(input / "a.txt", "a")
        write(input / "docs/readme.md", "r")
        write(input / "docs/sub/deep.md", "d")
        write(input / "libs/x.jar", "x")
        write(input / "libs/y.jar", "y")
        zip(input / "app.zip", "app/bin/tool", "app/lib/a.jar", "app/README", "junk.txt")
        val served = (tmp / "served").createDirectories()
        Files.copy(input / "app.zip", served / "data.zip")
        write(served / "notes.txt", "n")
        val conf = write(input / "inputs.conf", """
            inputs = [
              "a.txt"
              "a.txt -> renamed/b.txt"
              "docs -> manual"
              "libs/*.jar -> lib/"
              "libs/x.jar"
              { from = "app.zip", remap = [ "-app/README", "app/bin/tool -> tool2", "app/lib/** -> jars", "-**" ] }
              { from = "nope.txt", optional = true }
            ]
        """.trimIndent())
        val defs = InputDefinition.fromConfig("inputs", ConfigFactory.parseFile(conf.toFile()))

        // Port 0 lets the system pick a free port, read back below from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Serves any file under served by the part of the request path after /dl/.
        server.createContext("/dl/") { exchange ->
            val bytes = (served / exchange.requestURI.path.removePrefix("/dl/")).readBytes()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}/dl/"
        // data.zip keeps its own layout except junk.txt, and notes.txt lands under its own name.
        val layout = LayoutTask(build, defs, listOf(URI(base + "data.zip") to listOf("-junk.txt"), URI(base + "notes.txt") to emptyList()))
        try {
            build.make(listOf(layout))
            // Besides the remapped paths, plain inputs such as libs/x.jar land under their file
            // names, and the missing optional nope.txt adds nothing.
            assertEquals(listOf(
                "a.txt", "app/README", "app/bin/tool", "app/lib/a.jar", "jars/a.jar", "lib/x.jar", "lib/y.jar",
                "manual/readme.md", "manual/sub/deep.md", "notes.txt", "renamed/b.txt", "tool2", "x.jar"
            ), tree(layout.result))

            // Cached until an input is edited.
            assertEquals(listOf(layout), build.make(listOf(layout)).fromCache)
            // Editing a file inside an input directory changes the layout's key, so the next make
            // rebuilds it.
            write(input / "docs/sub/deep.md", "edited")
            assertEquals(listOf(layout), build.make(listOf(layout)).built)
            assertEquals("edited", (layout.result / "manual/sub/deep.md").readText())
        } finally {
            // Stopped even if an assertion fails, so no server stays bound after the test.
            server.stop(0)
        }
    }

    @Test
    fun `missing and empty inputs`() {
        val missing = LayoutTask(build, listOf(InputDefinition("missing.txt", base = tmp)))
        // A non-optional input that does not exist fails the build with its name in the message.
        assertTrue("missing.txt" in assertThrows<UserError> { build.make(listOf(missing)) }.message)
        val empty = listOf(InputDefinition("*.png", base = tmp))
        // A glob that matches nothing is an error unless allowEmpty turns that check off.
        assertTrue("matched no files" in assertThrows<UserError> { build.make(listOf(LayoutTask(build, empty))) }.message)
        build.make(listOf(LayoutTask(build, empty, allowEmpty = true)))
    }

    @Test
    fun `archive task zips or tars its input's tree`() {
        // A TextTask's pathToGet is its tree directory, so the archive holds text.txt at its root.
        val text = TextTask(build, "hello")
        for (name in listOf("out.zip", "out.tar.gz")) {
            val archive = ArchiveTask(build, text, name, Shell.CompressionLevel.STANDARD)
            build.make(listOf(archive))
            assertEquals(name, archive.result.fileName.toString())
            val unpacked = tmp / "unpacked-$name"
            Shell.at(unpacked).use { it.extract(archive.result) }
            assertEquals("hello", (unpacked / "text.txt").readText())
        }
    }

    @Test
    fun `jdk reads its release file`() {
        // The old-style version 1.8.0_292 is read as 8.0.292, so the feature number is 8; without
        // a jmods directory the module list is empty.
        val jdk = write(tmp / "jdk8/release", "IMPLEMENTOR=\"Vendor\"\nJAVA_VERSION=\"1.8.0_292\"\n").parent
        assertEquals(8, JDK(jdk).javaVersion.feature())
        assertTrue(JDK(jdk).modulesForLinking.isEmpty())
        val jdk17 = write(tmp / "jdk17/release", "JAVA_VERSION=\"17.0.2\"\n").parent
        write(jdk17 / "jmods/java.base.jmod", "")
        // Only the .jmod files in jmods are listed, with absolute, normalized paths that match the
        // test's own.
        assertEquals(listOf(jdk17 / "jmods/java.base.jmod"), JDK(jdk17).modulesForLinking)
        assertEquals(17, JDK(jdk17).javaVersion.feature())
    }
}
