/*
 * Runs the build engine over small tasks against a real LocalDiskCache in a temporary directory.
 * TestBuild exposes a plain list that its allTasks returns, so each test adds tasks after the
 * build is made. TextTask fills a cache entry, and UpperTask reads it back through result, so
 * together they check build order, cache hits and rebuilds across repeated make calls on one
 * cache. The other nested tasks check how unavailability passes to dependants, how an optional
 * field is cleared, and how names are derived from class names.
 */
package hydraulic.factory

import hydraulic.diskcache.DiskCache
import hydraulic.diskcache.LocalDiskCache
import hydraulic.factory.builds.Build
import hydraulic.factory.builds.Build.Rerun
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.progress.IgnoreProgress
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.nio.file.Path
import kotlin.io.path.div
import kotlin.io.path.readText
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** A build over the given tasks. */
class TestBuild(outputDir: Path, cache: DiskCache, rerun: Rerun = Rerun.NONE) : Build(outputDir, cache, rerun, IgnoreProgress) {
    /**
     * Filled by the tests after construction; taskByName searches these tasks.
     */
    val tasks = ArrayList<BuildTask>()
    override fun allTasks() = tasks
}

/** Writes text.txt holding [text]. */
class TextTask(build: Build, private val text: String) : CachedTreeTask(build) {
    override fun getCacheKey() = "Text: $text"
    override fun build(shell: Shell) {
        shell.write("text.txt", text)
    }
}

class BuildTest {
    @TempDir lateinit var tmp: Path
    private lateinit var cache: LocalDiskCache

    @BeforeEach fun openCache() {
        // Each test gets a new TempDir and so starts with an empty cache of up to 1L shl 30 bytes.
        cache = LocalDiskCache(tmp / "cache", LocalDiskCache.Configuration(1L shl 30, 0)).open()
    }

    @AfterEach fun closeCache() = cache.close()

    /**
     * The key holds only the suffix; the text reaches this task's full cache key through the
     * summary of its TextTask dependency.
     */
    class UpperTask(build: Build, private val source: TextTask, private val suffix: String) : CachedBuildTask<String>(build) {
        override fun getCacheKey() = "Suffix: $suffix"
        override fun build(shell: Shell) {
            // Reading source.result works only after the TextTask was built or loaded from the
            // cache, which the build does first.
            shell.write("upper.txt", (source.result / "text.txt").readText().uppercase() + suffix)
        }
        // The result is reread from the entry, so a cache hit yields the same string as a fresh
        // build.
        override fun loadFrom(cacheEntry: Path) = (cacheEntry / "upper.txt").readText()
    }

    class OffTask(build: Build) : CachedTreeTask(build) {
        /**
         * A fixed reason, and a build that throws, so the test fails if the build ever runs this
         * task.
         */
        override val taskUnavailability = BuildTask.DisabledByConfiguration("app.off")
        override fun getCacheKey() = ""
        override fun build(shell: Shell) = error("An unavailable task was built")
    }

    /**
     * The private field makes off a required dependency under the default getTaskDependencies.
     */
    class NeedsOffTask(build: Build, private val off: OffTask) : CachedTreeTask(build) {
        override fun getCacheKey() = ""
        override fun build(shell: Shell) = error("A task with an unavailable dependency was built")
    }

    /** Uncached, so it writes straight into the output directory. */
    class ReportTask(@OptionalDependency var off: OffTask?, private val text: TextTask) : BuildTask {
        /**
         * Uncached, so the shell writes report.txt straight into the output directory; off prints
         * as null once the build has cleared it.
         */
        override fun build(shell: Shell) {
            shell.write("report.txt", "off=$off text=${(text.result / "text.txt").readText()}")
        }
    }

    /**
     * These empty tasks exist only so that their class names can be turned into task names.
     */
    class RenderedIconsTask : BuildTask { override fun build(shell: Shell) {} }
    class WindowsMSIXTask : BuildTask { override fun build(shell: Shell) {} }

    /**
     * Each call builds from scratch in the same cache and output directory, so the only thing that
     * carries over between calls is what the cache holds.
     */
    private fun make(rerun: Rerun, text: String, suffix: String): Pair<Build.MakeResult, UpperTask> {
        val build = TestBuild(tmp / "out", cache, rerun)
        val leaf = TextTask(build, text)
        val upper = UpperTask(build, leaf, suffix)
        build.tasks += listOf(leaf, upper)
        return build.make(listOf(build.taskByName("upper"))) to upper
    }

    /**
     * The names of the built tasks, paired with the names of the tasks taken from the cache.
     */
    private val Build.MakeResult.names get() = built.map { it.cliName } to fromCache.map { it.cliName }

    @Test
    fun `dependencies build first and the cache is used until a key, a dependency or a rerun says otherwise`() {
        val (first, upper) = make(Rerun.NONE, "a", "")
        // On an empty cache both tasks are built, the dependency first, and upper's entry is
        // copied into the output directory.
        assertEquals(listOf("text", "upper") to emptyList<String>(), first.names)
        assertEquals("A", upper.result)
        assertEquals("A", (tmp / "out/upper.txt").readText())
        assertEquals(listOf(Build.Copied(upper, upper.pathToGet, tmp / "out")), first.copied)

        val (second, cached) = make(Rerun.NONE, "a", "")
        // The same text and suffix give the same keys, so both come from the cache.
        assertEquals(emptyList<String>() to listOf("text", "upper"), second.names)
        assertEquals("A", cached.result)

        // A changed dependency rebuilds its dependant; a changed key rebuilds only its own task.
        assertEquals(listOf("text", "upper") to emptyList<String>(), make(Rerun.NONE, "b", "").first.names)
        val (third, suffixed) = make(Rerun.NONE, "b", "!")
        // Changing only the suffix changes upper's own key, while text's key and fingerprint stay
        // the same.
        assertEquals(listOf("upper") to listOf("text"), third.names)
        assertEquals("B!", suffixed.result)

        // REQUESTED rebuilds only the task named in make; ALL rebuilds its dependencies as well.
        assertEquals(listOf("upper") to listOf("text"), make(Rerun.REQUESTED, "b", "!").first.names)
        assertEquals(listOf("text", "upper") to emptyList<String>(), make(Rerun.ALL, "b", "!").first.names)
    }

    @Test
    fun `unavailability propagates from required dependencies, nulls optional ones and fails requested tasks`() {
        val build = TestBuild(tmp / "out", cache)
        val off = OffTask(build)
        val needsOff = NeedsOffTask(build, off)
        val report = ReportTask(off, TextTask(build, "t"))
        build.tasks += listOf(off, needsOff, report, TextTask(build, "u"), TextTask(build, "v"))

        // The default taskUnavailability returns the first required dependency's reason itself,
        // not a copy.
        assertSame(off.taskUnavailability, needsOff.taskUnavailability)
        val failure = assertThrows<UserError> { build.make(listOf(needsOff)) }
        assertTrue("app.off" in failure.message, failure.message)

        // Here off is optional, so it is nulled and the report is still built; only the one
        // TextTask it needs is built, not u or v.
        val result = build.make(listOf(report))
        assertNull(report.off)
        assertEquals(listOf("text", "report"), result.built.map { it.cliName })
        assertEquals("off=null text=t", (tmp / "out/report.txt").readText())

        // The "t" TextTask is not in build.tasks, so only u and v share the name text; the
        // unknown-name error lists the distinct names in sorted order.
        assertTrue("2 tasks called 'text'" in assertThrows<UserError> { build.taskByName("text") }.message)
        assertTrue("needs-off, off, report, text" in assertThrows<UserError> { build.taskByName("nope") }.message)
    }

    @Test
    fun `names come from the class name`() {
        assertEquals("rendered-icons", RenderedIconsTask().cliName)
        // The all-caps word MSIX stays one word, lowercased in cliName and kept as it is in the
        // display name.
        assertEquals("windows-msix", WindowsMSIXTask().cliName)
        assertEquals("Windows MSIX", WindowsMSIXTask().taskDisplayName)
    }
}
