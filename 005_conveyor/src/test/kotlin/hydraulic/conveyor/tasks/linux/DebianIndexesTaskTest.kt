/*
 * Checks that DebianIndexesTask fetches a gzipped Contents index from the archive that a system
 * property names, here a file URI, and answers which package provides a library. The task runs
 * inside a small anonymous Build over a disk cache.
 */
package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.CPUArchitectures
import hydraulic.diskcache.LocalDiskCache
import hydraulic.factory.builds.Build
import hydraulic.factory.tasks.BuildTask
import hydraulic.progress.IgnoreProgress
import java.nio.file.Path
import java.util.zip.GZIPOutputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.div
import kotlin.io.path.outputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DebianIndexesTaskTest {
    @TempDir lateinit var tmp: Path

    @Test
    fun `the Contents index comes from the archive the system property names, and maps libraries to their packages`() {
        val archive = tmp / "archive"
        // Each Contents line is a path, spaces, and a comma-separated list of section/package; the
        // first package listed is the one expected below.
        GZIPOutputStream((archive / "dists/focal").createDirectories().resolve("Contents-amd64.gz").outputStream()).bufferedWriter().use {
            it.write("lib/x86_64-linux-gnu/libz.so.1   libs/zlib1g,oldlibs/zlib-old\nusr/share/doc/libc.so.6   doc/not-a-library\n")
        }
        // setProperty returns the previous value, which the finally block puts back.
        val old = System.setProperty("hydraulic.conveyor.debian-archive", archive.toUri().toString())
        try {
            // The cache is limited to 1 GiB (1L shl 30).
            LocalDiskCache(tmp / "cache", LocalDiskCache.Configuration(1L shl 30, 0)).open().use { cache ->
                val build = object : Build(tmp / "out", cache, Rerun.NONE, IgnoreProgress) {
                    val tasks = ArrayList<BuildTask>()
                    override fun allTasks() = tasks
                }
                val task = DebianIndexesTask(build, DebianIndexesTask.Distribution(DebianIndexesTask.UBUNTU_ARCHIVE, dist = "focal", arch = CPUArchitectures.AMD64))
                build.tasks += task
                build.make(listOf(task))
                assertEquals("zlib1g", task.result.packageForLibrary("libz.so.1"))
                // The only line naming libc.so.6 is under usr/share/doc, and the lookup gives null
                // for it.
                assertNull(task.result.packageForLibrary("libc.so.6"))
            }
        } finally {
            if (old == null) System.clearProperty("hydraulic.conveyor.debian-archive") else System.setProperty("hydraulic.conveyor.debian-archive", old)
        }
    }
}
