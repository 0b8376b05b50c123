package hydraulic.conveyor.osdetect

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Path
import kotlin.io.path.readBytes

/**
 * What an ELF binary (executable or shared library) was built for: the [architecture] from its
 * header, and the [unixFlavor] from its OS ABI byte, where "linux" becomes "linux-muslc" when the
 * binary names musl's loader or C library.
 */
class ElfDetector private constructor(val unixFlavor: String, val architecture: CPUArchitecture) {
    companion object {
        /** Reads [p], or returns null when it isn't an ELF file. */
        fun forFile(p: Path): ElfDetector? {
            val bytes = p.readBytes()
            // 20 bytes reach the machine field at offsets 18 and 19.
            if (bytes.size < 20 || bytes[0] != 0x7F.toByte() || String(bytes, 1, 3, Charsets.ISO_8859_1) != "ELF") return null
            // Byte 5 is the data encoding, where 2 means big-endian.
            val header = ByteBuffer.wrap(bytes).order(if (bytes[5] == 2.toByte()) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN)
            val architecture = when (header.getShort(18).toInt()) {
                0x3E -> CPUArchitectures.AMD64
                0xB7 -> CPUArchitectures.AARCH64
                else -> CPUArchitectures.UNKNOWN
            }
            val flavor = when (bytes[7].toInt()) {
                // OS ABI 0 (System V) and 3 (Linux) are both treated as Linux. The whole file is
                // searched for musl's names.
                0, 3 -> if (String(bytes, Charsets.ISO_8859_1).let { "ld-musl-" in it || "libc.musl-" in it }) "linux-muslc" else "linux"
                2 -> "netbsd"
                6 -> "solaris"
                9 -> "freebsd"
                12 -> "openbsd"
                else -> "unknown"
            }
            return ElfDetector(flavor, architecture)
        }
    }
}
