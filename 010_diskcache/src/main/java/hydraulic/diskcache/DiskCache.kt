package hydraulic.diskcache

import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.TimeoutException
import java.util.function.Consumer

/**
 * Caches are opened through [open]; each returned entry must be closed before this cache is
 * closed.
 */
@Suppress("EXPERIMENTAL_API_USAGE")
public interface DiskCache : AutoCloseable {
  /**
   * @throws TimeoutException If the cache can't be opened within [timeout].
   */
  @Throws(TimeoutException::class, CacheNoLongerFitsException::class)
  public fun open(timeout: Duration): LocalDiskCache
  /**
   * Waits at most five seconds, so it can throw the same exceptions as the overload with a
   * timeout.
   */
  public fun open(): LocalDiskCache = open(timeout = Duration.ofSeconds(5))

  public override fun close()

  /**
   * Closing an entry ends its association with the cache; entries from [lookup] and [get] must be
   * closed before [close].
   */
  public interface OpenedEntry: AutoCloseable {
    // Prefer [edit] over writing here directly, so the new state of the directory gets recorded.
    public val directory: Path
    public val hashedKey: String
    // Holds the same value as [size] for this entry's key.
    public val sizeInBytes: Long
  }

  /** Removes old cache entries to get the cache to fit inside its limits immediately. */
  public fun clean()

  /**
   * The returned entry is associated with this cache and must be closed by the time the cache is
   * closed.
   *
   * If the contents of the directory are to be changed, [edit] should be used instead.
   *
   * If the cache has never had anything written for entry [key], returns null.
   */
  public fun lookup(key: String): OpenedEntry?

  /**
   * Opens the cache directory for [key], creating it if necessary.
   *
   * If [reset] is true, the directory will be cleared before [block] is called.
   *
   * The state of the contents of the directory after [block] returns will be recorded in the
   * cache.
   */
  public fun edit(
    key: String,
    reset: Boolean = false,
    block: Consumer<Path>,
  ): OpenedEntry

  /**
   * If the cache has never had anything written for entry [key], or [rerun] is true, calls
   * [block] with the cache directory for [key] and adds it to the cache.
   * Otherwise, just returns the entry for [key].
   *
   * The returned entry is associated with this cache and must be closed by the time the cache is
   * closed.
   */
  public fun get(
    key: String,
    rerun: Boolean = false,
    block: Consumer<Path>,
  ): OpenedEntry

  /** Returns true if [key] has ever been written to in this cache. */
  public fun has(key: String): Boolean

  /** Returns the size of [key], or null if `has(key)` returns false. */
  public fun size(key: String): Long?

  @Suppress("ConvertToStringTemplate")
  public class CacheNoLongerFitsException(
    minRequired: Long,
    maxAllowed: Long,
    currentTotalSize: Long,
    usableSpace: Long,
  ) : Exception(
    "The disk cache is exceeding its size limits: configured to require at least " +
      "${Megabytes(minRequired)} free on disk" +
      " (have ${Megabytes(usableSpace)})" +
      " and the cache is not allowed to get larger than ${Megabytes(maxAllowed)}" +
      " (is currently ${Megabytes(currentTotalSize)})."
  )
}
