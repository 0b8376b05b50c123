/*
 * Reads the library names of a dynamic ELF file by mapping it into memory, checking the ELF magic,
 * and taking the field width and byte order from its identification bytes. It then finds the first
 * dynamic section and the string table that section links to. Finally it walks the dynamic entries
 * up to DT_NULL, collecting DT_NEEDED names in file order and the DT_SONAME name.
 */
package hydraulic.conveyor.linux

import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.Path

/** The shared library names an ELF file gives: its own [soname] and those it [needs] (DT_SONAME and DT_NEEDED). */
class ElfLibraries(val soname: String?, val needs: List<String>) {
    companion object {
        /** The libraries of [file], or null when it isn't an ELF file (or has no dynamic section). */
        fun of(file: Path): ElfLibraries? = FileChannel.open(file).use { channel ->
            if (channel.size() < 64) return null
            val elf = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size())
            if (elf.getInt(0) != 0x7f454c46) return null
            val wide = elf.get(4).toInt() == 2
            // The byte order must be set before any multi-byte header field is read; a value of 2
            // here selects big-endian.
            elf.order(if (elf.get(5).toInt() == 2) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN)
            // A 32-bit word is masked so that a set high bit does not make it negative.
            fun word(at: Int): Long = if (wide) elf.getLong(at) else elf.getInt(at).toLong() and 0xffffffffL
            val sectionsAt = word(if (wide) 0x28 else 0x20).toInt()
            val sectionSize = elf.getShort(if (wide) 0x3a else 0x2e).toInt()
            val sectionCount = elf.getShort(if (wide) 0x3c else 0x30).toInt()
            fun section(i: Int) = sectionsAt + i * sectionSize
            fun offsetOf(section: Int) = word(section + if (wide) 24 else 16).toInt()
            val dynamic = (0 until sectionCount).map(::section).firstOrNull { elf.getInt(it + 4) == 6 /* SHT_DYNAMIC */ } ?: return null
            // The dynamic section's sh_link field is the index of its string table section; for
            // example, a value of 5 reads section 5's file offset.
            val strings = offsetOf(section(elf.getInt(dynamic + if (wide) 40 else 24)))
            fun string(at: Int): String {
                var end = strings + at
                while (elf.get(end) != 0.toByte()) end++
                return ByteArray(end - strings - at).also { elf.get(strings + at, it) }.decodeToString()
            }
            // Each entry holds a tag word and then a value word, so the value sits half an entry
            // in.
            val entrySize = if (wide) 16 else 8
            var soname: String? = null
            val needs = ArrayList<String>()
            var entry = offsetOf(dynamic)
            while (true) {
                val tag = word(entry)
                val value = word(entry + entrySize / 2).toInt()
                when (tag) {
                    0L -> break // DT_NULL
                    1L -> needs += string(value) // DT_NEEDED
                    14L -> soname = string(value) // DT_SONAME
                }
                entry += entrySize
            }
            ElfLibraries(soname, needs)
        }
    }
}
