/*
 * Checks that generateMSIXStub turns a hand-built icon, two logo PNGs and the app's identity and
 * settings into an executable carrying them. The stub helper writes all inputs into the temporary
 * directory and generates the stub there. The first test reads the result back in two ways:
 * through peResources, which lists the PE resource tree, and by searching the raw bytes for the
 * embedded strings and the flags byte after them. The second test shows that too much data for the
 * stub is reported as a user error.
 */
package hydraulic.conveyor.win

import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.utils.error.UserError
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Path
import javax.imageio.ImageIO
import javax.security.auth.x500.X500Principal
import kotlin.io.path.readBytes
import kotlin.io.path.writeBytes
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class MSIXStubTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Encodes a blank transparent square as PNG; the first test calls it again to get the expected
     * icon leaf sizes, so equal sizes must yield equal byte counts.
     */
    private fun png(size: Int) = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", it) }.toByteArray()

    /**
     * Its startURL and packageFullName are among the strings the first test expects embedded in
     * the stub.
     */
    private val identity = MSIXPackageIdentity({ X500Principal("CN=Test") }, "com.example.app", "App", "1.2.0.0", "x64", -1)
    /**
     * With the trailing true passed to generateMSIXStub, these settings are what the test expects
     * to read back as flags value 3.
     */
    private val aggressive = object : WindowsConfig.Updates {
        override val launchCheckFrequency = 0
        override val blockStart = true
    }

    /**
     * The default display name is the last embedded string checked; the second test overrides it
     * with 16 KiB to overflow the stub.
     */
    private fun stub(displayName: String = "Test App"): Path {
        val images = listOf(png(16), png(32))
        // ICO header, little-endian: reserved 0, type 1 (icon), then the image count.
        val ico = ByteBuffer.allocate(6 + 16 * images.size + images.sumOf { it.size }).order(ByteOrder.LITTLE_ENDIAN).putShort(0).putShort(1).putShort(images.size.toShort())
        // The first image starts after the 6-byte header and one 16-byte directory entry per
        // image: 6 + 16 * 2 = 38.
        var offset = 6 + 16 * images.size
        for ((i, image) in images.withIndex()) {
            // Directory entry: width and height bytes 16 and 32, two zero bytes, 1 plane, 32 bits
            // per pixel, byte count and offset.
            ico.put((16 shl i).toByte()).put((16 shl i).toByte()).putShort(0).putShort(1).putShort(32).putInt(image.size).putInt(offset)
            offset += image.size
        }
        // Images follow the directory in the same order, so each entry's offset points at its own
        // PNG.
        images.forEach { ico.put(it) }
        val icon = dir.resolve("app.ico").also { it.writeBytes(ico.array()) }
        val logos = listOf(256, 512).map { size -> dir.resolve("logo-$size.png").also { it.writeBytes(png(size)) } }
        val dest = dir.resolve("updatecheck.exe")
        generateMSIXStub(dest, logos, URI("https://example.com/dl/"), "app.appinstaller", identity, icon, "app.exe", "app.crt",
            "app.exe", displayName, aggressive, true)
        return dest
    }

    @Test
    fun `the stub gets the icon, the logos and the app's data`() {
        val exe = stub()
        val (logo256, logo512) = listOf(256, 512).map { dir.resolve("logo-$it.png").readBytes().size.toString() }
        val (icon16, icon32) = listOf(16, 32).map { png(it).size.toString() }
        // PNG 0 and 1 hold the logos; the two icons and their group (6 + 2 * 14 bytes) replace the stand-in's.
        assertEquals(listOf("PNG", "0", "1033", logo256, "1", "1033", logo512, "3", "1", "1033", icon16, "2", "1033", icon32, "14", "1", "1033", "34"), peResources(exe))

        // ISO-8859-1 maps each byte to exactly one char, so string indices are byte offsets into
        // the file.
        val data = String(exe.readBytes(), Charsets.ISO_8859_1)
        val strings = listOf("https://example.com/dl/", "app.appinstaller", identity.startURL, identity.packageFullName, "app.exe", "app.crt", "app.exe", "Test App")
        // The strings must appear in this order, each ending in a NUL byte.
        val at = data.indexOf(strings.joinToString("\u0000") + "\u0000")
        assertTrue(at > 0, "burned-in data")
        // The byte just past the last NUL terminator, at + sum of (length + 1).
        assertEquals(3, data[at + strings.sumOf { it.length + 1 }].code, "flags: aggressive updates and escape hatch")
        assertEquals(-1, data.indexOf("BURNED_IN_DATA"))
    }

    @Test
    fun `data too long for the stub is a user error`() {
        // 16 * 1024 characters for the display name alone.
        assertThrows<UserError> { stub("x".repeat(16 * 1024)) }
    }
}
