package hydraulic.conveyor.osdetect

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Path
import kotlin.io.path.readBytes

/** The CPU a Windows PE file (exe or dll) is for: UNKNOWN when it isn't a PE file or its CPU isn't one of ours. */
fun cpuArchitectureFromPE(p: Path): CPUArchitecture {
    val bytes = ByteBuffer.wrap(p.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
    // A PE file starts with the "MZ" DOS header of 0x40 bytes, whose offset 0x3C points to the PE
    // header.
    if (bytes.limit() < 0x40 || bytes.getShort(0) != 0x5A4D.toShort()) return CPUArchitectures.UNKNOWN
    val pe = bytes.getInt(0x3C)
    // pe + 6 covers the "PE\0\0" signature and the 2-byte machine field after it.
    if (pe < 0 || pe + 6 > bytes.limit() || bytes.getInt(pe) != 0x4550) return CPUArchitectures.UNKNOWN
    // Masked to unsigned because 0x8664 and 0xAA64 do not fit in a signed short.
    return when (bytes.getShort(pe + 4).toInt() and 0xFFFF) {
        0x8664 -> CPUArchitectures.AMD64
        0xAA64 -> CPUArchitectures.AARCH64
        else -> CPUArchitectures.UNKNOWN
    }
}

/**
 * The CPUs a Mach-O file is for: one for a thin binary, each known one of a fat (universal)
 * binary, and just UNKNOWN when it isn't Mach-O or holds none of ours.
 */
fun cpuArchitecturesFromMachO(p: Path): Set<CPUArchitecture> {
    val bytes = ByteBuffer.wrap(p.readBytes())
    if (bytes.limit() < 8) return setOf(CPUArchitectures.UNKNOWN)
    fun cpu(type: Int) = when (type) {
        0x01000007 -> CPUArchitectures.AMD64
        0x0100000C -> CPUArchitectures.AARCH64
        else -> CPUArchitectures.UNKNOWN
    }
    val found = when (bytes.getInt(0)) {
        // Fat headers are big-endian: the count, then one entry per slice, each starting with its CPU type.
        0xCAFEBABE.toInt(), 0xCAFEBABF.toInt() -> {
            // 32-bit fat entries are 20 bytes, 64-bit ones 32.
            val entrySize = if (bytes.getInt(0) == 0xCAFEBABE.toInt()) 20 else 32
            val count = bytes.getInt(4)
            // Java class files share the fat magic; their version numbers make the count implausible.
            if (count !in 1..20 || 8 + count * entrySize > bytes.limit()) emptySet()
            else (0 until count).map { cpu(bytes.getInt(8 + it * entrySize)) }.toSet()
        }
        // A thin binary in little-endian order, as every Mac CPU has it: 64-bit or 32-bit magic, then the CPU type.
        0xCFFAEDFE.toInt(), 0xCEFAEDFE.toInt() -> setOf(cpu(bytes.order(ByteOrder.LITTLE_ENDIAN).getInt(4)))
        else -> emptySet()
    }
    // Unknown slices are dropped when any known one exists. An empty result becomes just UNKNOWN.
    return (found - CPUArchitectures.UNKNOWN).ifEmpty { setOf(CPUArchitectures.UNKNOWN) }
}
