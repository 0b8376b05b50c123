/*
 * Renders byte counts in 1024-based units; exactly 1073741824 bytes is not above the threshold, so
 * it prints "1024.00 MB".
 */
package hydraulic.diskcache

@JvmInline public value class Megabytes(public val bytes: Long) {
  override fun toString(): String = when {
    bytes > 1024L * 1024 * 1024 -> "%.1f GB".format(bytes / 1024.0 / 1024.0 / 1024.0)
    else -> "%.2f MB".format(bytes / 1024.0 / 1024.0)
  }
}
