/*
 * Sets up process-wide console output once, and the atomic flag makes every later call return
 * immediately. A themed Mordant terminal is built over the original stdout and stderr. System.out
 * and System.err are then swapped for TerminalPrintStream wrappers, and only the stdout wrapper
 * feeds the progress tracker.
 */
package hydraulic.app.impl

import com.github.ajalt.colormath.model.RGB
import com.github.ajalt.mordant.rendering.TextStyle
import com.github.ajalt.mordant.rendering.Theme
import com.github.ajalt.mordant.terminal.Terminal
import hydraulic.app.printables.fancy
import java.util.concurrent.atomic.AtomicBoolean

private val initialized = AtomicBoolean(false)

internal fun initializeTerminalAccess(stdOutIsForHumans: Boolean) {
    if (initialized.getAndSet(true)) return
    val systemTerminal = Terminal()

    if (systemTerminal.fancy)
        systemTerminal.info.updateTerminalSize()

    val theme = Theme {
        this.styles["markdown.code.span"] = TextStyle(color = RGB("#002080"), bold = true)
        this.styles["markdown.code.block"] = TextStyle(color = RGB("#002080"))
    }

    val mordantTerminal = Terminal(
        theme = theme,
        terminalInterface = RedirectingTerminalInterface(
            System.out,
            System.err,
            systemTerminal.info,
            systemTerminal.forStdErr().info,
            false
        ),
    )

    val progressTracker = UIProgressTrackerImpl(mordantTerminal, stdOutIsForHumans)

    // System.out is read here before setOut replaces it, so the wrapper writes to the original
    // stream rather than to itself.
    System.setOut(
        TerminalPrintStream(
            target = System.out,
            terminal = mordantTerminal,
            progressTracker = progressTracker
        )
    )
    System.setErr(
        TerminalPrintStream(
            target = System.err,
            terminal = mordantTerminal.forStdErr(),
            progressTracker = IgnoreUIProgress
        )
    )
}
