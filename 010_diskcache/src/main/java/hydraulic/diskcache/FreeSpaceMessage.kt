/*
 * Renders a message for a disk-freeing loop when invoked, reading the shared iteration counter at
 * that moment.
 */
package hydraulic.diskcache

import kotlin.jvm.internal.Ref

internal class FreeSpaceMessage(
  private val iterationCount: Ref.IntRef,
  private val needToFree: Long,
  private val reason: LocalDiskCache.SizeStatus
) : () -> String {
  override fun invoke(): String = when {
    // From the second pass on, the earlier attempt did not free enough, so the wording changes.
    iterationCount.element > 1 -> {
      "Didn't free up enough space (probably hard links or something else is filling disk); " +
        "still need to free ${Megabytes(needToFree)}, trying again."
    }
    else -> "$reason: Need to free ${Megabytes(needToFree)}, attempting to free up disk space."
  }
}
