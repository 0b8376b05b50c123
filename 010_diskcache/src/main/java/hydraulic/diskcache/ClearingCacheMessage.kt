/*
 * Builds the text listing cache entries about to be cleared, only when invoked, so it can be
 * passed as a lazy message supplier. The shared collectedSize reference is read at invoke time, so
 * the total is whatever the caller has added up before the message is rendered.
 */
package hydraulic.diskcache

import hydraulic.kotlin.utils.text.joinToLines
import java.nio.file.Path
import java.util.LinkedList
import kotlin.jvm.internal.Ref

internal class ClearingCacheMessage(
  private val toDelete: LinkedList<Triple<Path, Long, String>>,
  private val reason: LocalDiskCache.SizeStatus,
  private val collectedSize: Ref.LongRef,
  private val cache: LocalDiskCache
) : () -> String {
  override fun invoke(): String {
    val entriesToDropText = toDelete.joinToLines(transform = ToDeleteEntryFormatter(cache))

    return when (reason) {
      LocalDiskCache.SizeStatus.CACHE_TOO_BIG -> {
        val maxSize = Megabytes(cache.configuration.maxSize)
        "Clearing ${Megabytes(collectedSize.element)} of cached task output to shrink cache below " +
          "limit ($maxSize):\n$entriesToDropText"
      }
      else -> {
        // Every status other than CACHE_TOO_BIG is worded as a shortfall of free disk space.
        val minFreeSpace = Megabytes(cache.configuration.minFreeDiskSpace)
        "Clearing ${Megabytes(collectedSize.element)} of cached task output to increase " +
          "available disk space above limit ($minFreeSpace):\n$entriesToDropText"
      }
    }
  }
}
