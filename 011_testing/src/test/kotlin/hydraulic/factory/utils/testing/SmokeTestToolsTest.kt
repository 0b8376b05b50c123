/*
 * Drives SmokeTestTools with CopyConfApp, a minimal program. Its `test` entry point reads
 * --cache-dir, --output-dir and -f from its arguments. It builds one cached task that copies the
 * -f file, then makes the task named by the last argument. The test checks that output against the
 * "smoke" golden tree, then expects a mismatch against another golden file.
 */
package hydraulic.factory.utils.testing

import hydraulic.diskcache.LocalDiskCache
import hydraulic.factory.builds.Build
import hydraulic.factory.builds.BuildSystemApplication
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.progress.IgnoreProgress
import hydraulic.shell.Shell
import java.nio.file.Path
import kotlin.io.path.deleteIfExists
import kotlin.io.path.div
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** A program in the shape the tools drive: `test` makes the one task, `copy-conf`, which copies the -f file. */
class CopyConfApp private constructor(override val build: Build) : BuildSystemApplication {
    companion object {
        @JvmStatic
        fun test(args: Array<String>): BuildSystemApplication {
            // The value is the argument after the flag; a missing flag gives indexOf -1, so
            // args[0].
            fun arg(name: String) = Path.of(args[args.indexOf(name) + 1])
            // A 1 GiB (1 shl 30) limit with no free-space demand.
            val cache = LocalDiskCache(arg("--cache-dir"), LocalDiskCache.Configuration(1L shl 30, 0)).open()
            val build = object : Build(arg("--output-dir"), cache, Rerun.NONE, IgnoreProgress) {
                val task = object : CachedTreeTask(this) {
                    override val cliName get() = "copy-conf"
                    // The key includes the -f path, so each input file has its own cache entry.
                    override fun getCacheKey() = "Copy of ${arg("-f")}"
                    override fun build(shell: Shell) = shell.cp(arg("-f"), shell.dir())
                }
                override fun allTasks() = listOf(task)
            }
            // `use` closes the cache once the make ends, whether it succeeds or throws.
            cache.use { build.make(listOf(build.taskByName(args.last()))) }
            return CopyConfApp(build)
        }
    }
}

class SmokeTestToolsTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `a make's output is copied out and compared with its golden tree`() {
        val tools = SmokeTestTools(CopyConfApp::class.java, dir)
        val unpacked = tools.buildAndCheck("smoke", dir / "out", "copy-conf")
        try {
            val e = assertThrows<AssertionError> { tools.checkTree("smoke", unpacked, "smoke.other.golden.txt") }
            // The failure message must show the smoke.conf line marked "+" in the diff.
            assertTrue("+└── smoke.conf" in e.message!!, e.message)
        } finally {
            // Runs even when an assertion fails, removing smoke.actual.txt from the working
            // directory.
            Path.of("smoke.actual.txt").deleteIfExists()
        }
    }
}
