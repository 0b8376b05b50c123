/*
 * Implements a mordant TerminalInterface over given PrintStreams rather than the process console.
 * useStdErr picks which stream and which TerminalInfo are used, and forStdErr returns a copy with
 * it set that shares the same streams and infos. Lines are read from standard input.
 */
package hydraulic.app.impl

import com.github.ajalt.mordant.terminal.ExperimentalTerminalApi
import com.github.ajalt.mordant.terminal.PrintRequest
import com.github.ajalt.mordant.terminal.TerminalInfo
import com.github.ajalt.mordant.terminal.TerminalInterface
import java.io.PrintStream

@OptIn(ExperimentalTerminalApi::class)
class RedirectingTerminalInterface(private val stdOut: PrintStream, private val stdErr: PrintStream, private val stdOutInfo: TerminalInfo, private val stdErrInfo: TerminalInfo, private val useStdErr: Boolean) : TerminalInterface {

    override val info: TerminalInfo
        get() {
            return if (useStdErr) stdErrInfo else stdOutInfo
        }


    override fun completePrintRequest(request: PrintRequest) {
        val stream = if (useStdErr) stdErr else stdOut
        with(stream) {
            if (request.trailingLinebreak) {
                if (request.text.isEmpty()) {
                    println()
                } else {
                    println(request.text)
                }
            } else {
                print(request.text)
            }
        }
    }

    override fun forStdErr(): TerminalInterface {
        return RedirectingTerminalInterface(stdOut, stdErr, stdOutInfo, stdErrInfo, true)
    }

    override fun readLineOrNull(hideInput: Boolean): String? {
        if (hideInput) {
            // When a system console exists, its readPassword result, even null, is returned; only
            // without a console does hidden input fall back to a visible readlnOrNull.
            System.console()?.let { c -> return c.readPassword("\u001B[m")?.concatToString() }
        }

        return readlnOrNull()
    }

}
