package hydraulic.conveyor.tasks.jvm

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry

/**
 * Orders jar entries by name, except that the `META-INF/` directory and then its `MANIFEST.MF`
 * come first, where readers of jars look for the manifest.
 */
fun sortZipEntryOrder(a: ZipArchiveEntry, b: ZipArchiveEntry): Int = compareValuesBy(a, b, { manifestRank(it.name) }, { it.name })

/**
 * Uppercasing ranks any case of the manifest path the same. Ties then sort by exact name.
 */
private fun manifestRank(name: String) = when (name.uppercase()) {
    "META-INF/" -> 0
    "META-INF/MANIFEST.MF" -> 1
    else -> 2
}
