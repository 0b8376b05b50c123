/*
 * Runs jdeps on one fixed path from inside a cache directory.
 */
package hydraulic.conveyor.tasks.jvm

import hydraulic.shell.Shell

import java.nio.file.Path

internal class JdepsCommandForEntry(private val shell: Shell, private val task: ProcessedJarsTask, private val path: Path) : (Path) -> Unit {
    override fun invoke(cacheEntry: Path) {
        // The cd must come first, so the >jdeps redirect writes into that cache entry.
        shell.cd(cacheEntry)
        shell.invoke(task.jdepsCmd + " " + path + " >jdeps")
    }
}
