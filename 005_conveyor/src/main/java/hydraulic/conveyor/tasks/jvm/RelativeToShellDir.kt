/*
 * Renders a path relative to the shell's current directory, which is read on each call.
 */
package hydraulic.conveyor.tasks.jvm

import hydraulic.shell.Shell

import java.nio.file.Path

import kotlin.io.path.relativeTo

internal class RelativeToShellDir(private val shell: Shell) : (Path) -> String {
    override fun invoke(it: Path): String = it.relativeTo(shell.dir()).toString()
}
