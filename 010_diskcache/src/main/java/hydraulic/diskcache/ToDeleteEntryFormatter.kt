/*
 * Formats one deletion candidate as a bullet line: the path's file name, its label, its size, and
 * the cache's last access time for that path.
 */
package hydraulic.diskcache

import java.nio.file.Path
import java.util.Date

internal class ToDeleteEntryFormatter(
  private val cache: LocalDiskCache,
) : (Triple<Path, Long, String>) -> String {
  override fun invoke(entry: Triple<Path, Long, String>) =
    "• ${entry.first.fileName} ${entry.third} [${Megabytes(entry.second)}] last access @ " +
      "${Date(cache.getLastAccessTime(entry.first).toEpochMilli())}"
}
