/*
 * Builds two bundle versions that differ by a deleted file, an added file, a rewritten small file,
 * a new symlink, a new directory and an executable with two changed bytes. It makes a delta
 * between them and parses it by hand. After a four-byte magic and two bytes naming compression and
 * level comes an XZ stream. That stream holds fixed header bytes, both trees' hashes, a
 * NUL-terminated path table, a code with parameters per path, a zero end marker and then the blobs
 * in path order.
 */
package hydraulic.conveyor.mac

import io.sigpipe.jbsdiff.Patch
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createSymbolicLinkPointingTo
import kotlin.io.path.isDirectory
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.readBytes
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText

class SparkleDeltaGeneratorTest {
    @Test
    fun `a delta between two versions of a bundle deletes, extracts and binary-patches what changed`(@TempDir dir: Path) {
        fun bundle(name: String, exe: ByteArray, block: (Path) -> Unit): Path {
            val contents = dir.resolve(name).resolve("App.app/Contents")
            contents.resolve("Resources").createDirectories()
            contents.resolve("MacOS").createDirectories().resolve("app").writeBytes(exe)
            contents.resolve("Info.plist").writeText("<plist/>")
            contents.resolve("Resources/same.txt").writeText("same")
            block(contents)
            return contents.parent
        }
        val oldExe = ByteArray(20_000) { (it * 31 % 256).toByte() }
        // Changing only two bytes keeps the executable close enough to be binary-patched rather
        // than extracted whole.
        val newExe = oldExe.copyOf().also { it[5000] = 1; it[15000] = 2 }
        val old = bundle("old", oldExe) {
            it.resolve("Resources/removed.txt").writeText("gone")
            it.resolve("Resources/small.txt").writeText("v1")
        }
        val new = bundle("new", newExe) {
            it.resolve("Resources/added.txt").writeText("new")
            it.resolve("Resources/small.txt").writeText("v2")
            it.resolve("Resources/link").createSymbolicLinkPointingTo(Path.of("same.txt"))
            it.resolve("Resources/dir").createDirectories()
        }
        val output = dir.resolve("app.delta")
        SparkleDeltaGenerator().createDelta(old, new, output)

        val raw = output.readBytes()
        assertEquals("spk!", raw.copyOf(4).decodeToString())
        assertEquals(listOf<Byte>(2, 6), raw.slice(4..5), "LZMA compression, level 6")
        val body = ByteBuffer.wrap(XZCompressorInputStream(raw.inputStream(6, raw.size - 6)).readAllBytes()).order(ByteOrder.LITTLE_ENDIAN)
        fun bytes(n: Int) = ByteArray(n).also { body.get(it) }
        assertArrayEquals(byteArrayOf(3, 0, 1, 0), bytes(4))
        // The old tree's 20-byte hash comes before the new one's.
        assertArrayEquals(SparkleDeltaGenerator.hashTree(old), bytes(20))
        assertArrayEquals(SparkleDeltaGenerator.hashTree(new), bytes(20))
        val paths = bytes(body.getLong().toInt()).decodeToString().split('\u0000').dropLast(1)

        // Each command's parameters follow its code, in the order of its bits; the blobs come after the end marker.
        val blobSizes = ArrayList<Int>()
        val modes = HashMap<String, Int>()
        // Bit 2 brings a 16-bit mode and, for anything but a directory, a blob size: 16-bit for a
        // symlink, 64-bit otherwise. Bit 4 brings a 16-bit value that is skipped. Bit 8 brings a
        // 64-bit patch size.
        val codes = paths.associateWith { path ->
            val code = body.get().toInt()
            // Paths start with a slash, which is stripped so they resolve inside the new bundle.
            val file = new.resolve(path.removePrefix("/"))
            if (code and 2 != 0) {
                modes[path] = body.getShort().toInt() and 0xffff
                if (!file.isDirectory()) blobSizes += if (file.isSymbolicLink()) body.getShort().toInt() else body.getLong().toInt()
            }
            if (code and 4 != 0) body.getShort()
            if (code and 8 != 0) blobSizes += body.getLong().toInt()
            code
        }
        assertEquals(0, body.get().toInt(), "end marker")
        // Unchanged files such as Info.plist and same.txt get no entry, and small.txt is extracted
        // whole rather than patched.
        assertEquals(mapOf(
            "/Contents/Resources/removed.txt" to 1, "/Contents/MacOS/app" to 8, "/Contents/Resources/added.txt" to 2,
            "/Contents/Resources/link" to 2, "/Contents/Resources/small.txt" to 2, "/Contents/Resources/dir" to 2,
        ), codes)
        // The file type bits: a directory, a symlink and a regular file.
        assertEquals(listOf("40000", "120000", "100000"), listOf("dir", "link", "added.txt").map { Integer.toOctalString(modes.getValue("/Contents/Resources/$it") and 0xf000) })
        // Sizes were collected in path order for every non-deleted, non-directory entry, so
        // zipping those paths with the sizes pairs each blob with its file.
        val blobs = paths.filter { codes[it] != 1 && !new.resolve(it.removePrefix("/")).isDirectory() }.zip(blobSizes).associate { (path, size) -> path to bytes(size) }
        // A symlink's blob is its target text.
        assertEquals("same.txt", blobs["/Contents/Resources/link"]!!.decodeToString())
        assertEquals("v2", blobs["/Contents/Resources/small.txt"]!!.decodeToString())
        val patched = ByteArrayOutputStream().also { Patch.patch(oldExe, blobs["/Contents/MacOS/app"], it) }.toByteArray()
        assertArrayEquals(newExe, patched)
        assertEquals(0, body.remaining())
    }
}
