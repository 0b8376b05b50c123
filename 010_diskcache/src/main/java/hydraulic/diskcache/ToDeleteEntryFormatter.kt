package hydraulic.diskcache

import java.nio.file.Path
import java.util.Date

internal class ToDeleteEntryFormatter(
  private val cache: LocalDiskCache,
) : (Triple<Path, Long, String>) -> String {
  /**
   * Triple holds path, size in bytes and a label; the access time is read when the line is
   * formatted.
   */
  override fun invoke(e: Triple<Path, Long, String>) =
    "• ${e.first.fileName} ${e.third} [${Megabytes(e.second)}] last access @ " +
      "${Date(cache.getLastAccessTime(e.first).toEpochMilli())}"
}
