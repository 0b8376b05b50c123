/*
 * Runs NotarizationClient against the AppleServicesStub server. It polls a submission until it is
 * accepted or rejected, reads a rejected one's issues from its log, and checks that a wrong
 * app-specific password fails. Here the first status call for a submission returns null for
 * pending, and the second returns the verdict.
 */
package hydraulic.conveyor.mac

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.outputStream

class NotarizationClientTest {
    @TempDir lateinit var dir: Path

    private fun client(password: String = AppleServicesStub.PASSWORD): NotarizationClient {
        // Touching url starts the server and points the program's Apple URLs at it before the
        // client is built.
        AppleServicesStub.url
        return NotarizationClient("dev@example.com", "TEAM123456", password, null)
    }

    /**
     * Every call writes the same App.zip, replacing any earlier one.
     */
    private fun zip(vararg entries: Pair<String, ByteArray>): Path = dir.resolve("App.zip").also { path ->
        ZipOutputStream(path.outputStream()).use { out -> entries.forEach { (name, bytes) -> out.putNextEntry(ZipEntry(name)); out.write(bytes) } }
    }

    @Test
    fun `a submission is pending, then accepted`() {
        val client = client()
        val id = client.notarize(zip("App.app/Contents/Resources/readme.txt" to "hello".toByteArray()))
        assertNull(client.status(id))
        assertEquals(true, client.status(id))
        assertNull(client.fetchIssueLog(id).issues)
    }

    @Test
    fun `a rejected submission's issues come from its developer log`() {
        // The buffer holds only a Mach-O magic and CPU type in 64 bytes, with no signature, so the
        // submission is rejected and the log names the binary as x86_64.
        val unsigned = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN).putInt(0xfeedfacf.toInt()).putInt(0x01000007).array()
        val client = client()
        val id = client.notarize(zip("App.app/Contents/MacOS/app" to unsigned))
        assertNull(client.status(id))
        assertEquals(false, client.status(id))
        assertEquals(listOf("App.app/Contents/MacOS/app (x86_64): The binary is not signed."), client.fetchIssueLog(id).issues)
    }

    @Test
    fun `a wrong app-specific password is reported as unauthenticated`() {
        val e = assertThrows<AppleServerException> { client("wrong").notarize(zip("a" to byteArrayOf(1))) }
        // The failure carries the HTTP status, 401, and the server's UNAUTHENTICATED reason in its
        // message.
        assertEquals(401, e.statusCode)
        assertTrue(e.message!!.contains("UNAUTHENTICATED"))
    }
}
