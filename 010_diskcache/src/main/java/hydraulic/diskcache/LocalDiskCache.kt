package hydraulic.diskcache

import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.text.toHexString
import hydraulic.utils.concurrency.safeParallelStream
import org.tinylog.kotlin.Logger
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.Files
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import java.nio.file.Path
import java.nio.file.StandardCopyOption.ATOMIC_MOVE
import java.nio.file.StandardOpenOption.CREATE
import java.nio.file.StandardOpenOption.WRITE
import java.nio.file.attribute.FileTime
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.ReentrantReadWriteLock
import java.util.function.Consumer
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.fileSize
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.moveTo
import kotlin.io.path.readText
import kotlin.io.path.setLastModifiedTime
import kotlin.io.path.writeText
import kotlin.jvm.internal.Ref

/**
 * A [DiskCache] kept in the directory [root], which one instance at a time may use, across
 * processes too: [open] takes a lock file there and [close] gives it up.
 *
 * Each entry is a directory `<root>/<first two hash characters>/<hash of the key>` holding the
 * caller's `contents` directory and a `meta` file with the recorded size and the key. The entry
 * directory's modification time is its last access. A `meta` file appears only when a [get] or
 * [edit] block has returned: an entry whose block failed is deleted, and one whose block never
 * finished (the program died) is deleted by the next [clean].
 *
 * [open] and [clean] evict the least recently used entries that aren't open until the cache is
 * within [Configuration.maxSize] and its disk has [Configuration.minFreeDiskSpace] free.
 */
@OptIn(ExperimentalPathApi::class)
class LocalDiskCache(val root: Path, val configuration: Configuration) : DiskCache {
  /** The limits the cache is kept within, in bytes. */
  data class Configuration(val maxSize: Long, val minFreeDiskSpace: Long)

  /** Why entries are being evicted. */
  enum class SizeStatus { CACHE_TOO_BIG, NOT_ENOUGH_FREE_DISK_SPACE }

  /**
   * Set only while this instance holds the lock; all three are null when closed.
   */
  private var lockedRoot: Path? = null
  private var lockChannel: FileChannel? = null
  private var lock: FileLock? = null

  /** Keys of the entries handed out and not closed yet, with how many times each is open. */
  private val openKeys = ConcurrentHashMap<String, Int>()
  /**
   * One monitor per hashed key, made on first use; lookup, get and edit of one key run one at a
   * time.
   */
  private val keyLocks = ConcurrentHashMap<String, Any>()
  /** Held for reading while an entry is being opened, for writing while [clean] evicts. */
  private val evictionLock = ReentrantReadWriteLock()

  @Throws(TimeoutException::class, DiskCache.CacheNoLongerFitsException::class)
  override fun open(timeout: Duration): LocalDiskCache {
    // An instance can't be opened twice without closing.
    check(lock == null) { "The cache at $root is already open" }
    // The real path makes two routes to one directory share one entry in lockedRoots.
    val realRoot = root.createDirectories().toRealPath()
    // nanoTime is immune to wall-clock changes.
    val deadline = System.nanoTime() + timeout.toNanos()
    while (!tryLock(realRoot)) {
      if (System.nanoTime() >= deadline)
        throw TimeoutException("The cache at $root is in use by another process or instance and was not freed within $timeout.")
      // Polls every 50 ms until the deadline.
      Thread.sleep(50)
    }
    try {
      clean()
    } catch (e: Throwable) {
      // A failed clean must not leave the lock held.
      close()
      throw e
    }
    return this
  }

  /**
   * Other instances in this JVM are kept out through [lockedRoots] without touching the lock file,
   * because closing any channel to a file drops all of this process's locks on it.
   */
  private fun tryLock(realRoot: Path): Boolean {
    // add returns false when another instance in this JVM already holds the directory.
    if (!synchronized(lockedRoots) { lockedRoots.add(realRoot) }) return false
    val channel = FileChannel.open(realRoot.resolve(LOCK_FILE), CREATE, WRITE)
    try {
      // tryLock returns null while another process holds the file; finally then closes the channel
      // and frees the root.
      lock = channel.tryLock() ?: return false
      lockChannel = channel
      lockedRoot = realRoot
      return true
    } finally {
      // [lock] was null on entry (open checks it), so null here means this attempt failed or
      // threw.
      if (lock == null) {
        channel.close()
        synchronized(lockedRoots) { lockedRoots.remove(realRoot) }
      }
    }
  }

  /** Gives up the lock; throws if entries are still open, naming their keys. */
  override fun close() {
    // Read before releasing, so the lock is always given up even when the check below throws.
    val stillOpen = openKeys.keys.toSortedSet()
    lockedRoot?.let { realRoot ->
      lock?.release()
      lockChannel?.close()
      synchronized(lockedRoots) { lockedRoots.remove(realRoot) }
    }
    lockedRoot = null
    lockChannel = null
    lock = null
    check(stillOpen.isEmpty(), OpenedKeysMessage(stillOpen))
  }

  private fun hash(key: String): String =
    MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).copyOf(16).toHexString()

  /**
   * E.g. hash 3fa9… lives in <root>/3f/3fa9….
   */
  private fun entryPath(hashedKey: String): Path = root.resolve(hashedKey.take(2)).resolve(hashedKey)

  /** The time the entry at [path] was last written or handed out. */
  fun getLastAccessTime(path: Path): Instant = path.getLastModifiedTime().toInstant()

  private fun readMeta(entry: Path): Pair<Long, String>? {
    val meta = entry.resolve(META)
    if (!meta.exists()) return null
    // limit = 2 lets the key contain newlines; a meta without any newline fails to destructure and
    // throws.
    val (size, key) = meta.readText().split("\n", limit = 2)
    return size.toLong() to key
  }

  /**
   * An entry whose block is still running has no meta yet, so it reports false.
   */
  override fun has(key: String): Boolean = entryPath(hash(key)).resolve(META).exists()

  override fun size(key: String): Long? = readMeta(entryPath(hash(key)))?.first

  override fun lookup(key: String): DiskCache.OpenedEntry? {
    val hashedKey = hash(key)
    // The key lock is taken before the read lock, as in edit; clean takes only the write lock.
    synchronized(keyLocks.computeIfAbsent(hashedKey) { Any() }) {
      evictionLock.read {
        val entry = entryPath(hashedKey)
        val (size, _) = readMeta(entry) ?: return null
        // Counted as open while the read lock is held, so a clean can't evict it between the meta
        // read and here.
        openKeys.merge(key, 1, Int::plus)
        // Marks the access, which eviction orders by.
        entry.setLastModifiedTime(FileTime.from(Instant.now()))
        return Entry(key, hashedKey, entry.resolve(CONTENTS), size)
      }
    }
  }

  override fun get(key: String, rerun: Boolean, block: Consumer<Path>): DiskCache.OpenedEntry {
    // Holding the key lock across lookup and edit keeps another writer out between them; the
    // monitor is reentrant, so their own locking of it doesn't block.
    synchronized(keyLocks.computeIfAbsent(hash(key)) { Any() }) {
      if (!rerun) lookup(key)?.let { return it }
      return edit(key, reset = true, block)
    }
  }

  override fun edit(key: String, reset: Boolean, block: Consumer<Path>): DiskCache.OpenedEntry {
    val hashedKey = hash(key)
    val entry = entryPath(hashedKey)
    val contents = entry.resolve(CONTENTS)
    synchronized(keyLocks.computeIfAbsent(hashedKey) { Any() }) {
      // Registered as open, so a concurrent clean neither evicts the entry nor deletes it for
      // lacking meta.
      evictionLock.read { openKeys.merge(key, 1, Int::plus) }
      try {
        // Until meta is rewritten the entry counts as unwritten, so a crash mid-block leaves it
        // for clean to delete.
        entry.resolve(META).deleteIfExists()
        // With reset false the block sees and may change the previous contents.
        if (reset) contents.deleteRecursively()
        contents.createDirectories()
        block.accept(contents)
        // Counts regular files only, without following links; directories and links add nothing.
        val size = Files.walk(contents).use { paths -> paths.filter { it.isRegularFile(NOFOLLOW_LINKS) }.mapToLong { it.fileSize() }.sum() }
        // Written beside and moved atomically, so nobody reads a half-written meta.
        entry.resolve("$META.new").apply { writeText("$size\n$key") }.moveTo(entry.resolve(META), ATOMIC_MOVE)
        entry.setLastModifiedTime(FileTime.from(Instant.now()))
        return Entry(key, hashedKey, contents, size)
      } catch (e: Throwable) {
        // The whole entry goes, including old contents kept when reset was false, and it stops
        // counting as open.
        delete(entry)
        release(key)
        throw e
      }
    }
  }

  private fun release(key: String) {
    // Removes the key when its count reaches zero, so openKeys holds only open keys; an absent key
    // is left alone.
    openKeys.computeIfPresent(key) { _, count -> if (count == 1) null else count - 1 }
  }

  private inner class Entry(
    private val key: String,
    override val hashedKey: String,
    override val directory: Path,
    override val sizeInBytes: Long,
  ) : DiskCache.OpenedEntry {
    private var closed = false

    @Synchronized override fun close() {
      // Closing twice releases the key only once.
      if (!closed) release(key)
      closed = true
    }
  }

  /** Deletes [entry], `meta` first so that a partly deleted entry never counts as written. */
  private fun delete(entry: Path) {
    try {
      entry.resolve(META).deleteIfExists()
      entry.deleteRecursively()
    } catch (e: IOException) {
      // The leftover has no meta if that deletion worked, so a later clean retries it.
      Logger.warn {
        "Could not delete the cache entry $entry ($e). A virus scanner may be holding its files " +
          "open; it will be deleted later.\n" + e.stackTrace.asIterable().joinToLines(transform = StackTraceLineFormatter)
      }
    }
  }

  /**
   * The written entries as (entry path, size, key); deletes the entries without `meta` that nobody
   * has open, which are left over from blocks that failed or never finished.
   */
  private fun listEntries(): List<Triple<Path, Long, String>> {
    // Entry directories are named by hash, so open keys are compared as hashes.
    val openHashes = openKeys.keys.map(::hash).toSet()
    // The stream drops the entries mapped to null.
    @Suppress("UNCHECKED_CAST")
    return safeParallelStream(root.listDirectoryEntries()).flatMap(AllEntryPathsExpander).map { entry ->
      val meta = readMeta(entry)
      // Entries of open keys are skipped: their blocks may still be running.
      if (meta == null && entry.fileName.toString() !in openHashes) delete(entry)
      meta?.let { (size, key) -> Triple(entry, size, key) }
    }.toList() as List<Triple<Path, Long, String>>
  }

  /**
   * @throws DiskCache.CacheNoLongerFitsException if the cache stays above its maximum size because
   * the entries that would have to go are open or can't be deleted. Too little free disk space
   * with nothing left to evict is only logged.
   */
  override fun clean(): Unit = evictionLock.write {
    val iteration = Ref.IntRef()
    var lastReason: SizeStatus? = null
    // Remembers what was already deleted, so an entry whose deletion failed isn't picked again and
    // the loop can end.
    val evicted = HashSet<Path>()
    while (true) {
      val entries = listEntries()
      val totalSize = entries.sumOf { it.second }
      // Free space of the store holding [root].
      val usableSpace = Files.getFileStore(root).usableSpace
      // Size is checked before free space; each pass handles one reason.
      val (reason, needToFree) = when {
        // E.g. 12 GB cached with a 10 GB maximum gives 2 GB to free.
        totalSize > configuration.maxSize -> SizeStatus.CACHE_TOO_BIG to totalSize - configuration.maxSize
        usableSpace < configuration.minFreeDiskSpace ->
          SizeStatus.NOT_ENOUGH_FREE_DISK_SPACE to configuration.minFreeDiskSpace - usableSpace
        else -> return
      }
      val openHashes = openKeys.keys.map(::hash).toSet()
      val toDelete = LinkedList<Triple<Path, Long, String>>()
      val collectedSize = Ref.LongRef()
      // Oldest access first; each access time is read once, not on every comparison.
      for (entry in entries.filter { it.first !in evicted && it.first.fileName.toString() !in openHashes }
        .map { it to getLastAccessTime(it.first) }.sortedBy { it.second }.map { it.first }) {
        // The entry crossing the target is kept in the list, so more may be freed than needed:
        // with 2 GB to free, entries of 1.5 GB and 1 GB both go.
        if (collectedSize.element >= needToFree) break
        toDelete += entry
        collectedSize.element += entry.second
      }
      // Everything left is open or already tried.
      if (toDelete.isEmpty()) {
        if (reason == SizeStatus.CACHE_TOO_BIG)
          throw DiskCache.CacheNoLongerFitsException(configuration.minFreeDiskSpace, configuration.maxSize, totalSize, usableSpace)
        Logger.warn(LowDiskSpaceMessage(usableSpace, this))
        return
      }
      // The iteration count restarts when the reason changes.
      if (reason != lastReason) iteration.element = 0
      lastReason = reason
      iteration.element++
      Logger.info(FreeSpaceMessage(iteration, needToFree, reason))
      Logger.info(ClearingCacheMessage(toDelete, reason, collectedSize, this))
      // The loop then lists again, since deletions may fail and free space may change.
      for (entry in toDelete) {
        evicted.add(entry.first)
        delete(entry.first)
      }
    }
  }

  private companion object {
    const val LOCK_FILE = "lock"
    const val META = "meta"
    const val CONTENTS = "contents"

    /** The cache directories opened by some instance in this JVM. */
    val lockedRoots = HashSet<Path>()
  }
}
