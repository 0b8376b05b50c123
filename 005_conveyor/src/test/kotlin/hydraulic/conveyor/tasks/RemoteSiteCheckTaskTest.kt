package hydraulic.conveyor.tasks

import hydraulic.app.printables.globalWarningHooks
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.div
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class RemoteSiteCheckTaskTest {
    @TempDir lateinit var dir: Path

    /** Whether the check picks the flat layout for a site at [baseURL], fetching its metadata first if [fetch]. */
    private fun flat(baseURL: String, vararg keys: String, fetch: Boolean = true): Boolean {
        val config = appConfig(dir, "app { fsname = app, version = 1, site.base-url = \"$baseURL\"\n${keys.joinToString("\n")} }")
        val metadata = DownloadMetadataTask(config)
        val check = RemoteSiteCheckTask(config, metadata)
        Shell.at(dir).use { shell ->
            if (fetch) metadata.build(shell)
            check.build(shell)
        }
        return check.result.shouldUseFlatDebianLayout
    }

    @Test
    fun `the layout comes from the config, from the kind of host, or from what the site serves`() {
        assertTrue(flat("http://127.0.0.2:1/", "site.flat = true", fetch = false))
        assertFalse(flat("http://localhost:1/", fetch = false))
        assertTrue(flat("https://github.com/o/r/releases/latest/download", fetch = false))

        // 127.0.0.2 is this machine too, but not a name the check takes as local.
        val served = dir / "served"
        StubServer("site_server.py", served, "--host", "127.0.0.2").use { server ->
            val url = "http://127.0.0.2:${server.port}/"
            assertFalse(flat(url), "a site without metadata.properties gets its first release, non-flat")
            (served / "metadata.properties").writeText("app.version=1\n")
            assertTrue(flat(url), "a published site without debian/Release is flat")
            (served / "debian").createDirectories().resolve("Release").writeText("")
            assertFalse(flat(url))
        }
    }

    @Test
    fun `an unreachable site fails the check in error mode and only warns in warn mode`() {
        val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.2")).use { it.localPort }
        val url = "http://127.0.0.2:$port/"
        assertTrue("Failed to probe" in assertThrows<UserError> { flat(url) }.message!!)

        val warnings = ArrayList<CharSequence>()
        val hook: (CharSequence) -> Unit = { warnings += it }
        globalWarningHooks += hook
        try {
            assertFalse(flat(url, "site.consistency-checks = warn"))
        } finally {
            globalWarningHooks -= hook
        }
        assertTrue(warnings.any { "Failed to probe" in it }, warnings.toString())
    }
}
