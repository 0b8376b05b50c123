/*
 * Formats, when invoked, a warning comparing remaining usable disk space with the cache's
 * configured minimum free space.
 */
package hydraulic.diskcache

internal class LowDiskSpaceMessage (
  private val usableSpaceAfterGivingUp: Long,
  private val cache: LocalDiskCache
) : () -> String {
  override fun invoke(): String {
    return "Running low on disk space: %s left on disk, required free space is %s.".format(
      Megabytes(usableSpaceAfterGivingUp),
      Megabytes(cache.configuration.minFreeDiskSpace)
    )
  }
}
