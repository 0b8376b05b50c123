/*
 * Lazily formats a log message about skipping a zip entry that was built for another Unix flavor.
 */
package hydraulic.conveyor.tasks.jvm

import hydraulic.conveyor.osdetect.ElfDetector

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry

/**
 * The ELF detector is obtained only when the message is actually read.
 */
internal class IgnoredNonLinuxMessage(private val entry: ZipArchiveEntry, private val elf: () -> ElfDetector) : () -> String {
    override fun invoke(): String = "Ignoring " + entry.name + " because it seems to be for " + elf().unixFlavor + ", not linux."
}
