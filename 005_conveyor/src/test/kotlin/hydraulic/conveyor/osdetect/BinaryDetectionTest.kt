/*
 * Writes small synthetic binaries to a temporary folder and checks what the ELF, PE and Mach-O
 * readers report: flavor and CPU for ELF, one CPU for PE, a set of CPUs for Mach-O. Input without
 * a recognised header is expected to give null or UNKNOWN.
 */
package hydraulic.conveyor.osdetect

import dev.hydraulic.types.machines.CPUArchitectures.AARCH64
import dev.hydraulic.types.machines.CPUArchitectures.AMD64
import dev.hydraulic.types.machines.CPUArchitectures.UNKNOWN
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Path
import kotlin.io.path.div
import kotlin.io.path.writeBytes
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BinaryDetectionTest {
    @TempDir lateinit var dir: Path

    /**
     * Every file is 128 bytes however little fill writes, since array() returns the whole backing
     * buffer, and bytes that fill skips stay zero.
     */
    private fun file(name: String, order: ByteOrder = ByteOrder.LITTLE_ENDIAN, fill: ByteBuffer.() -> Unit): Path =
        (dir / name).also { it.writeBytes(ByteBuffer.allocate(128).order(order).apply(fill).array()) }

    /**
     * A 64-bit little-endian ELF header with the given OS ABI byte and the machine field at offset
     * 18; text goes at offset 64, just past that header.
     */
    private fun elf(osAbi: Int, machine: Int, text: String = "") = file("lib$osAbi-$machine.so") {
        put(byteArrayOf(0x7F, 'E'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte(), 2, 1, 1, osAbi.toByte()))
        putShort(18, machine.toShort())
        position(64).put(text.toByteArray())
    }

    @Test
    fun `ELF files give their flavor and CPU`() {
        // A real launcher, found under the folder that the app.dir system property names.
        ElfDetector.forFile(Path.of(System.getProperty("app.dir"), "launchers/linux/amd64/launcher"))!!.let {
            assertEquals("linux" to AMD64, it.unixFlavor to it.architecture)
        }
        // The musl loader name somewhere in the file, with OS ABI 0, is expected to turn the
        // flavor into linux-muslc.
        ElfDetector.forFile(elf(0, 0xB7, "libc.musl-aarch64.so.1"))!!.let { assertEquals("linux-muslc" to AARCH64, it.unixFlavor to it.architecture) }
        ElfDetector.forFile(elf(9, 0x3E))!!.let { assertEquals("freebsd" to AMD64, it.unixFlavor to it.architecture) }
        assertNull(ElfDetector.forFile(file("not.so") { put("hello".toByteArray()) }))
    }

    @Test
    fun `PE and Mach-O files give their CPUs, anything else UNKNOWN`() {
        // The header's offset at 0x3C points to 0x40, where the PE signature sits, with the
        // machine field following at 0x44.
        fun pe(machine: Int) = file("$machine.dll") { putShort(0, 0x5A4D); putInt(0x3C, 0x40); putInt(0x40, 0x4550); putShort(0x44, machine.toShort()) }
        assertEquals(AMD64, cpuArchitectureFromPE(pe(0x8664)))
        assertEquals(AARCH64, cpuArchitectureFromPE(pe(0xAA64)))
        assertEquals(UNKNOWN, cpuArchitectureFromPE(pe(0x14C)))

        assertEquals(setOf(AARCH64), cpuArchitecturesFromMachO(file("thin.dylib") { putInt(0xFEEDFACF.toInt()); putInt(0x0100000C) }))
        val fat = file("fat.dylib", ByteOrder.BIG_ENDIAN) { putInt(0xCAFEBABE.toInt()); putInt(3); putInt(0x01000007); position(28); putInt(0x0100000C); position(48); putInt(7) }
        assertEquals(setOf(AMD64, AARCH64), cpuArchitecturesFromMachO(fat))
        // A Java class file starts with the same magic as a fat binary.
        assertEquals(setOf(UNKNOWN), cpuArchitecturesFromMachO(file("A.class", ByteOrder.BIG_ENDIAN) { putInt(0xCAFEBABE.toInt()); putInt(61) }))
    }
}
