package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import hydraulic.app.printables.globalWarningHooks
import hydraulic.conveyor.app.ConveyorApplication
import hydraulic.cryptography.RootEntropy
import hydraulic.factory.utils.testing.SmokeTestTools
import java.nio.file.Path
import kotlin.io.path.writeText

/** A root key shared by the tests' projects, so that what they sign is signed the same way. */
private val rootKey = RootEntropy.generate().toWords(null, "conveyor")

/**
 * A conveyor project in [dir]: its conveyor.conf holds [appConfig] beneath a root key, a name and
 * version and a site on this machine. [make] builds a task in this process as `conveyor make`
 * does (through SmokeTestTools), into [output].
 */
class TestProject(val dir: Path, appConfig: String) {
    // State, and with it the task cache, lives under dir/state, so projects in separate dirs share
    // no cache.
    private val smoke = SmokeTestTools(ConveyorApplication::class.java, dir.resolve("state"))
    val output: Path = dir.resolve("output")

    init {
        // The base block is written first. HOCON keeps the later value, so keys set in appConfig
        // override it.
        dir.resolve("conveyor.conf").writeText(
            """
            app {
              signing-key = "$rootKey"
              fsname = hello
              version = 1.0
              display-name = Hello
              site.base-url = "http://localhost:1/hello"
              site.ignore-connection-error-for-hosts = [ localhost ]
            }
            """.trimIndent() + "\n" + appConfig
        )
    }

    /** Builds [task] (for [machine], else for every machine the config names); returns its result. */
    fun <T> make(task: String, machine: Machine? = null, vararg keys: Pair<String, String>): SmokeTestTools.BuildResult<T> =
        smoke.build(dir.resolve("conveyor").toString(), task, output, machine, keys.toMap())

    /** Builds [task] for [machine] as [make] does and compares the tree it copies out to [goldenFile]; returns that tree. */
    fun buildAndCheck(task: String, machine: Machine, goldenFile: String): Path =
        smoke.buildAndCheck(dir.resolve("conveyor").toString(), output, task, machine, goldenFile = goldenFile)
}

/** The warnings printed while [block] runs. */
internal fun warnings(block: () -> Unit): List<String> {
    // Collects every warning printed through globalWarningHooks while block runs.
    val warnings = ArrayList<String>()
    val hook: (CharSequence) -> Unit = { warnings += it.toString() }
    globalWarningHooks += hook
    // The hook is removed even when block throws. The exception then propagates and the list is
    // not returned.
    try { block() } finally { globalWarningHooks -= hook }
    return warnings
}
