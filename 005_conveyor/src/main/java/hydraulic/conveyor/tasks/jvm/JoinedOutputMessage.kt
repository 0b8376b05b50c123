/*
 * Produces a message that joins captured output lines, one per line.
 */
package hydraulic.conveyor.tasks.jvm

import hydraulic.kotlin.utils.text.joinToLines

internal class JoinedOutputMessage(private val outputLines: List<String>) : () -> String {
    override fun invoke(): String = outputLines.joinToLines()
}
