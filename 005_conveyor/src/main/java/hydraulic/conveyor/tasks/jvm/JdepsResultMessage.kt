/*
 * Formats jdeps output lines as a bulleted list, headed by the scanned file's name.
 */
package hydraulic.conveyor.tasks.jvm

import hydraulic.kotlin.utils.text.bulletedList

import java.nio.file.Path

internal class JdepsResultMessage(private val path: Path, private val jdepsOutput: List<String>) : () -> String {
    override fun invoke(): String = "JDeps result for " + path.fileName + " is:\n" + jdepsOutput.bulletedList()
}
