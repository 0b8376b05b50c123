/*
 * Exercises LocalDiskCache in a temporary directory. The tests cover writing entries once and
 * reading them back after a reopen, and the emptying done by rerun and reset. They also cover
 * removal of failed or unfinished entries, least-recently-used eviction under maxSize and
 * minFreeDiskSpace, and the one-instance lock. Every test opens fresh caches on the same `dir`
 * through `cache()`, so only the files on disk carry state between opens. CacheHolder runs as a
 * child process to hold the lock from outside this JVM.
 */
package hydraulic.diskcache

import hydraulic.diskcache.DiskCache.CacheNoLongerFitsException
import hydraulic.diskcache.LocalDiskCache.Configuration
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.TimeoutException
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** Holds the cache at args[0] open until its standard input closes: the other process of the lock test. */
object CacheHolder {
    @JvmStatic
    fun main(args: Array<String>) {
        // Unlimited size and no free-space demand mean opening evicts nothing; the lock is held
        // until the `use` block ends.
        LocalDiskCache(Path.of(args[0]), Configuration(Long.MAX_VALUE, 0)).open().use {
            // The parent waits for this line, so it knows the lock is held before it tries to
            // open.
            println("open")
            // Blocks until the parent closes this process's standard input.
            System.`in`.read()
        }
    }
}

class LocalDiskCacheTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Limits that never trigger eviction.
     */
    private val roomy = Configuration(maxSize = Long.MAX_VALUE, minFreeDiskSpace = 0)
    /**
     * 1 shl 20 = 1,048,576 bytes, the size of every filled entry.
     */
    private val mb = 1 shl 20

    private fun cache(configuration: Configuration = roomy) = LocalDiskCache(dir, configuration)
    /**
     * One file of exactly `mb` bytes keeps entry sizes predictable for the eviction tests.
     */
    private fun LocalDiskCache.fill(key: String) = get(key) { it.resolve("f").writeBytes(ByteArray(mb)) }
    private fun LocalDiskCache.has(vararg keys: String) = keys.map { has(it) }

    @Test
    fun `entries are written once, read back and kept across opens`() {
        cache().open().use { cache ->
            assertNull(cache.lookup("k"))
            assertNull(cache.size("k"))
            // "hello" is 5 bytes.
            cache.get("k") { it.resolve("a.txt").writeText("hello") }.use { assertEquals(5, it.sizeInBytes) }
            cache.get("k") { error("not run again") }.use { assertEquals("hello", it.directory.resolve("a.txt").readText()) }
            // `edit` adds to the existing directory, so 5 + 2 = 7.
            cache.edit("k") { it.resolve("b.txt").writeText("!!") }.use { assertEquals(7, it.sizeInBytes) }
            assertTrue(cache.has("k"))
            assertFalse(cache.has("other"))
        }
        cache().open().use { cache ->
            assertEquals(7, cache.size("k"))
            cache.lookup("k")!!.use { entry ->
                assertEquals(listOf("a.txt", "b.txt"), entry.directory.listDirectoryEntries().map { it.name }.sorted())
            }
        }
    }

    @Test
    fun `rerun and reset start from an empty directory and a failed or unfinished block leaves nothing`() {
        cache().open().use { cache ->
            cache.get("k") { it.resolve("old").writeText("x") }.close()
            var seen: List<Path>? = null
            // `seen` records what the block finds; with rerun the directory must be empty although
            // "old" was written before.
            cache.get("k", rerun = true) { seen = it.listDirectoryEntries(); it.resolve("new").writeText("y") }.close()
            assertEquals(emptyList<Path>(), seen)
            // Nothing is written after the reset, so the size is 0.
            cache.edit("k", reset = true) { seen = it.listDirectoryEntries() }.use { assertEquals(0, it.sizeInBytes) }
            assertEquals(emptyList<Path>(), seen)

            // The block's exception reaches the caller, and the partly written entry is dropped,
            // so `lookup` returns null.
            assertThrows<IllegalStateException> { cache.get("k", rerun = true) { it.resolve("partial").writeText("p"); error("failed") } }
            assertNull(cache.lookup("k"))
        }
        // An entry without its record, as a killed program leaves it, is removed at the next open.
        val unfinished = dir.resolve("00/0000").resolve("contents").createDirectories().resolve("x").apply { writeText("x") }
        cache().open().close()
        assertFalse(unfinished.exists())
    }

    @Test
    fun `a cache too big loses its least recently used entries that are not open`() {
        cache(Configuration(maxSize = 5L * mb / 2, minFreeDiskSpace = 0)).open().use { cache ->
            listOf("a", "b", "c").forEach { cache.fill(it).close() }
            // The lookup makes a the most recently used entry, leaving b and then c as the oldest.
            cache.lookup("a")!!.close()
        }
        // 1.5 MB holds only one 1 MB entry.
        cache(Configuration(maxSize = 3L * mb / 2, minFreeDiskSpace = 0)).open().use { cache ->
            // Opening dropped b, the least recently used, then c to get below the smaller limit.
            assertEquals(listOf(true, false, false), cache.has("a", "b", "c"))
            cache.fill("d").use {
                // With a and d both open, 2 MB can't get under 1.5 MB, so `clean` throws.
                cache.lookup("a")!!.use { assertThrows<CacheNoLongerFitsException> { cache.clean() } }
            }
            // Both entries are closed now; d was used before the last lookup of a, so d is the one
            // evicted.
            cache.clean()
            assertEquals(listOf(true, false), cache.has("a", "d"))
        }
    }

    @Test
    fun `too little free disk space evicts entries until none is left, then the cache still opens`() {
        cache().open().use { cache -> listOf("a", "b").forEach { cache.fill(it).close() } }
        // Long.MAX_VALUE free bytes can never be met, so every entry goes and the open still
        // succeeds.
        cache(Configuration(maxSize = Long.MAX_VALUE, minFreeDiskSpace = Long.MAX_VALUE)).open().use { cache ->
            assertEquals(listOf(false, false), cache.has("a", "b"))
        }
    }

    @Test
    fun `one cache directory is used by one instance at a time, in this process or another`() {
        val first = cache().open()
        val started = System.nanoTime()
        assertThrows<TimeoutException> { cache().open(Duration.ofMillis(300)) }
        // 300 ms is 300_000_000 ns, so this checks the open waited the whole timeout.
        assertTrue(System.nanoTime() - started >= 300_000_000)
        // The entry is left unclosed so that `close` reports it.
        first.get("k") {}
        // Closing with an entry still open names it, and gives up the lock all the same.
        assertEquals("Opened keys: k", assertThrows<IllegalStateException> { first.close() }.message)

        // The same java and class path run CacheHolder in a separate process.
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        val holder = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), CacheHolder::class.java.name, dir.toString())
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        try {
            assertEquals("open", holder.inputReader().readLine())
            assertThrows<TimeoutException> { cache().open(Duration.ofMillis(300)) }
        } finally {
            // Closing stdin ends CacheHolder's read, so it closes the cache and frees the lock.
            holder.outputStream.close()
            holder.waitFor()
        }
        // The child has exited, so the open succeeds within 5 s.
        cache().open(Duration.ofSeconds(5)).close()
    }
}
