/*
 * Sends what is printed to the console down a path chosen by the type of the printed object.
 * printObject handles every print and println of an object. Control tokens and Progress go to the
 * progress tracker. Prompts are asked only on a fancy, interactive terminal. Notices and Markdown
 * are styled only when the terminal is fancy. Raw byte writes, prompts and PrettyPrintables all
 * run inside paused, which suppresses progress output and resumes it in finally, so progress
 * redraws don't break into the text.
 */
package hydraulic.app.impl

import com.github.ajalt.mordant.markdown.Markdown
import com.github.ajalt.mordant.terminal.Terminal
import dev.hydraulic.types.mimetyped.MimeTypedString
import hydraulic.app.printables.GrabConsoleToken
import hydraulic.app.printables.PrettyPrintable
import hydraulic.app.printables.Prompt
import hydraulic.app.printables.ReleaseConsoleToken
import hydraulic.app.printables.fancy
import hydraulic.types.printables.Notice
import hydraulic.types.progress.Progress
import java.io.PrintStream

/** Printed to System.out to close the progress display. */
internal object CloseUIProgress {
    /**
     * Its text is empty, so printing it anywhere else shows nothing.
     */
    override fun toString() = ""
}

/**
 * Replaces System.out and System.err. Objects printed to it are rendered for [terminal]: progress
 * goes to [progressTracker], prompts ask the user, [PrettyPrintable]s print themselves, notices and
 * Markdown are styled. Other text is written to [target] with the progress display paused.
 */
internal class TerminalPrintStream(
    private val target: PrintStream,
    private val terminal: Terminal,
    private val progressTracker: UIProgressTracker,
) : PrintStream(target, true) {

    override fun print(obj: Any?) = printObject(obj, false)
    override fun println(obj: Any?) = printObject(obj, true)

    /**
     * super.print and super.println end in this class's write overrides, so plain text also pauses
     * progress.
     */
    private fun text(s: String, newline: Boolean) = if (newline) super.println(s) else super.print(s)

    private fun printObject(obj: Any?, newline: Boolean) {
        when (obj) {
            is CloseUIProgress -> progressTracker.close()
            is Progress -> progressTracker.accept(obj)
            is GrabConsoleToken -> progressTracker.suppressProgressTerminalIO()
            is ReleaseConsoleToken -> progressTracker.resumeProgressTerminalIO()
            is Prompt -> if (terminal.fancy && terminal.info.inputInteractive) ask(obj) else text(obj.toString(), newline)
            is PrettyPrintable -> paused { if (newline) obj.println(terminal, this) else obj.print(terminal, this) }
            is Notice -> text(terminal.render(if (terminal.fancy) style(obj) else obj.toString()), newline)
            is MimeTypedString ->
                if (obj.mimeType == MimeTypedString.MARKDOWN && terminal.fancy) text(terminal.render(Markdown(obj.text)), newline)
                else text(obj.text, newline)
            else -> text(obj.toString(), newline)
        }
    }

    private fun style(notice: Notice): String = when (notice) {
        is Notice.Error -> terminal.theme.danger("✖ ${notice.message}")
        is Notice.Warning -> terminal.theme.warning("⚠ ${notice.message}")
        is Notice.Info -> terminal.theme.info(notice.message.toString())
    }

    /** Asks until the answer passes validation, then hands it to the prompt before returning. */
    private fun ask(prompt: Prompt) = paused {
        while (true) {
            super.print(terminal.render(prompt.promptPrefix + (prompt.question ?: "") + prompt.promptSuffix))
            flush()
            val line = terminal.readLineOrNull(prompt.hideInput)
            // An empty or missing line takes the prompt's default when it has one. A null answer,
            // meaning end of input with no default, is handed to the prompt and asking stops.
            val answer = if (line.isNullOrEmpty() && prompt.default != null) prompt.default else line
            if (answer == null) {
                prompt.handleResponse(null)
                return@paused
            }
            val result = prompt.validateResponse(answer)
            if (result.isSuccess) {
                prompt.handleResponse(result.getOrThrow())
                return@paused
            }
            // A failed validation prints its message, or "Invalid answer." if it has none, and the
            // loop asks again.
            super.println(terminal.render(terminal.theme.danger(result.exceptionOrNull()?.message ?: "Invalid answer.")))
        }
    }

    /**
     * Inline, so return@paused ends only the block. The finally still resumes progress if the
     * block throws.
     */
    private inline fun paused(block: () -> Unit) {
        progressTracker.suppressProgressTerminalIO()
        try {
            block()
        } finally {
            progressTracker.resumeProgressTerminalIO()
        }
    }

    /**
     * Bytes go straight to target, and each write is paused.
     */
    override fun write(buf: ByteArray, off: Int, len: Int) = paused { target.write(buf, off, len) }

    override fun write(b: Int) = paused { target.write(b) }

    override fun flush() = target.flush()
}
