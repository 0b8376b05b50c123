/*
 * Contract for objects that draw themselves onto a given stream, using the passed terminal's
 * capabilities.
 */
package hydraulic.app.printables

import com.github.ajalt.mordant.terminal.Terminal

import java.io.PrintStream

interface PrettyPrintable {
    fun print(terminal: Terminal, stream: PrintStream)
    /**
     * Default output is the same as print, followed by one line break.
     */
    fun println(terminal: Terminal, stream: PrintStream) {
        print(terminal, stream)
        stream.println()
    }
}
