/*
 * Formats the paths queued for jdeps as a bulleted list.
 */
package hydraulic.conveyor.tasks.jvm

import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.shell.Shell

import java.nio.file.Path

internal class JdepsScanMessage(private val toScanWithJDeps: List<Path>, private val shell: Shell) : () -> String {
    /**
     * Each path is printed relative to the shell's directory at the time the message is built.
     */
    override fun invoke(): String = "To scan with jdeps:\n" + toScanWithJDeps.bulletedList { RelativeToShellDir(shell)(it) }
}
