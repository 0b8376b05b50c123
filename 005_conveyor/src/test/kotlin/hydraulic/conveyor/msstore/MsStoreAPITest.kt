/*
 * Runs MsStoreAPI against a local MsStoreServer through one whole submission. Creating a
 * submission fails while another is pending, so the pending one is deleted. A new one is then
 * created, updated with a package list naming a file the upload lacks, committed and read back as
 * failed. The server records each request line and the uploaded blobs, so the test can check the
 * exact call order and that the package travelled inside a zip.
 */
package hydraulic.conveyor.msstore

import hydraulic.progress.IgnoreProgress
import hydraulic.shell.Shell
import hydraulic.utils.grabbag.HTTPException
import java.io.ByteArrayInputStream
import java.nio.file.Path
import java.util.zip.ZipInputStream
import kotlin.io.path.writeText
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import stubs.windows.MsStoreServer

class MsStoreAPITest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `a submission replaces the pending one, uploads the package and is committed, failing for a package the upload lacks`() = MsStoreServer("secret").use { server ->
        System.setProperty("hydraulic.msstore.login-url", server.url)
        System.setProperty("hydraulic.msstore.api-url", server.url)
        val api = MsStoreAPI(MsStoreCredentials("tenant", "client", "secret", "9NSTORE"), IgnoreProgress)
        val msix = dir.resolve("app.msix").also { it.writeText("package") }

        // A new submission can't be made while one is pending.
        assertEquals(409, assertThrows<HTTPException> { api.createSubmission() }.statusCode)
        // The pending submission's id comes from the application info, and the request log shows
        // it as pending-1.
        api.deleteSubmission(api.appInfo["pendingApplicationSubmission"]!!.jsonObject["id"]!!.jsonPrimitive.content)
        val submission = api.createSubmission()
        val id = submission["id"]!!.jsonPrimitive.content
        // The update names a package the uploaded zip lacks, so the Store fails the commit.
        val packages = JsonArray(listOf(JsonObject(mapOf("fileName" to JsonPrimitive("other.msix"), "fileStatus" to JsonPrimitive("PendingUpload")))))
        // Adding pairs to the submission map replaces applicationPackages and adds the notes, and
        // the result is rewrapped as a JsonObject. The update call both sends this JSON and
        // uploads the package.
        Shell.at(dir).use { shell -> api.updateSubmission(JsonObject(submission + ("notesForCertification" to JsonPrimitive("test")) + ("applicationPackages" to packages)), msix, shell) }
        // The commit itself reports nothing, and its failure shows only in the submission's
        // status.
        api.commitSubmission(id)
        val status = api.getSubmission(id)
        assertEquals("CommitFailed", status["status"]!!.jsonPrimitive.content)
        assertTrue("other.msix" in status["statusDetails"]!!.jsonObject["errors"].toString(), status.toString())

        // One token request comes first and serves every later call. The first submissions POST is
        // the one refused with 409.
        assertEquals(listOf(
            "POST /tenant/oauth2/token", "POST /v1.0/my/applications/9NSTORE/submissions", "GET /v1.0/my/applications/9NSTORE",
            "DELETE /v1.0/my/applications/9NSTORE/submissions/pending-1", "POST /v1.0/my/applications/9NSTORE/submissions",
            "PUT /v1.0/my/applications/9NSTORE/submissions/$id", "PUT /blob/$id", "POST /v1.0/my/applications/9NSTORE/submissions/$id/commit",
            "GET /v1.0/my/applications/9NSTORE/submissions/$id",
        ), server.requests)
        assertTrue(server.submissionUpdate!!.contains("\"notesForCertification\":\"test\""))
        // The package is uploaded inside a zip.
        ZipInputStream(ByteArrayInputStream(server.blobs[id])).use { zip ->
            val names = generateSequence { zip.nextEntry }.map { it.name }.toList()
            assertTrue(names.any { it.endsWith("app.msix") }, names.toString())
        }
    }
}
