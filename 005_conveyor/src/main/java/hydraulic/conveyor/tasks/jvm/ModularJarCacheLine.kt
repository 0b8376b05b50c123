/*
 * Formats a path/string pair as one line of text.
 */
package hydraulic.conveyor.tasks.jvm

import hydraulic.shell.Shell

import java.nio.file.Path

import kotlin.io.path.relativeTo

internal class ModularJarCacheLine(private val shell: Shell) : (Pair<Path, String>) -> String {
    /**
     * The string comes first, then the path relative to the shell's directory: (/w/lib/a.jar, m)
     * with dir /w gives "m lib/a.jar".
     */
    override fun invoke(it: Pair<Path, String>): String = it.second + " " + it.first.relativeTo(shell.dir())
}
