/*
 * Turns any Throwable into an error report for the terminal. It uses a styled rendering when the
 * terminal is fancy and plain text otherwise, while toString always produces the plain form. Both
 * paths first offer the exception to printNonCrashingError, which prints a short notice for user
 * errors and for file or I/O failures; only user errors then list their cause chain. Any other
 * exception counts as a crash: the styled path prints an internal-error notice, the causes and a
 * hint, and the plain path prints a hint and the full stack trace.
 */
package hydraulic.app.impl

import com.github.ajalt.mordant.rendering.TextStyle
import com.github.ajalt.mordant.rendering.TextStyles
import com.github.ajalt.mordant.rendering.Whitespace
import com.github.ajalt.mordant.terminal.Terminal
import dev.hydraulic.types.mimetyped.MimeTypedString
import hydraulic.app.printables.PrettyPrintable
import hydraulic.app.printables.fancy
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import hydraulic.types.printables.Notice
import hydraulic.utils.error.ExtendedNoSuchFileException
import java.io.ByteArrayOutputStream
import java.io.PrintStream

internal class RenderableException(val exception: Throwable) : PrettyPrintable {
    override fun print(terminal: Terminal, stream: PrintStream) {
        if (terminal.fancy)
            prettyError(exception, terminal, stream)
        else
            uglyError(exception, stream)
    }

    /**
     * Renders the plain form into an in-memory buffer, so the returned string never carries
     * terminal styling.
     */
    override fun toString(): String {
        val stream = ByteArrayOutputStream()
        uglyError(exception, PrintStream(stream))
        return stream.toString()
    }

    private fun prettyError(ex: Throwable, t: Terminal, stream: PrintStream) {
        // Refreshes the size first, since prettyPrint wraps lines to t.info.width.
        t.info.updateTerminalSize()
        // File and I/O failures stop at their notice; only user errors go on to list their causes.
        if (printNonCrashingError(ex, stream)) {
            if (ex is hydraulic.utils.error.UserError) {
                printExceptionCauses(ex) { prettyPrint(it, t, t.theme.info, stream) }
            }
        } else {
            stream.println(Notice.Error("Internal error: " + TextStyles.bold(betterExceptionMessage(ex))))
            printExceptionCauses(ex) { prettyPrint(it, t, t.theme.danger, stream) }
            stream.print(t.render(t.theme.info("The application has crashed. Use --show-log for details.")))
        }
    }

    private fun uglyError(ex: Throwable, stream: PrintStream) {
        if (printNonCrashingError(ex, stream)) {
            if (ex is hydraulic.utils.error.UserError) {
                printExceptionCauses(ex) { stream.println(it) }
            }
        } else {
            stream.println("Internal error. Use --show-log for details.")
            stream.print(ex.stackTraceToString())
        }
    }

    companion object {
        /**
         * Many exceptions are due to user error, in which case we do not need the stack trace or anything else that might
         * be helpful for debugging, so we just show a nice message. This method returns `true` if this message was a
         * "simple error message", and `false` if we should print the stacktrace instead.
         */
        private fun printNonCrashingError(ex: Throwable, err: PrintStream): Boolean {
            // The three file-not-found branches sit above java.io.IOException, which those
            // exception types extend, so they keep the "File not found" wording instead of falling
            // into "I/O Error".
            when (ex) {
                is hydraulic.utils.error.UserError -> {
                    err.println(Notice.Error(ex.prettyMessage))
                }
                is ExtendedNoSuchFileException -> {
                    err.println(Notice.Error("File not found: " + ex.messagePlusJustification))
                    err.println()
                    err.println("Contents of ${ex.descriptionOfRelativePath}:")
                    err.println(ex.contentsOfNearestParent)
                    ex.mostSimilarFileName?.let {
                        err.println()
                        err.println(MimeTypedString.markdown("Did you mean **$it**?"))
                    }
                }
                is java.io.FileNotFoundException, is java.nio.file.NoSuchFileException -> {
                    err.println(Notice.Error("File not found: " + ex.message))
                }
                is kotlin.io.NoSuchFileException -> {
                    // Falls back to the file path when the exception carries no message.
                    err.println(Notice.Error("File not found: " + (ex.message ?: ex.file.toString())))
                }
                is java.io.IOException -> {
                    err.println(Notice.Error("I/O Error: " + ex.message))
                }
                else -> return false
            }
            return true
        }

        /**
         * PRE_WRAP keeps the message's own spaces and line breaks while still wrapping at the
         * terminal width.
         */
        internal fun prettyPrint(msg: String, t: Terminal, style: TextStyle, stream: PrintStream) {
            stream.println(
                t.render(
                    style(msg),
                    whitespace = Whitespace.PRE_WRAP,
                    width = t.info.width
                )
            )
        }

        private fun printExceptionCauses(ex: Throwable, render: (String) -> Unit) {
            // previous starts at the top message, so a cause that only repeats the message shown
            // before it is skipped. For example, A("x") caused by B("x") caused by C("y") prints
            // only C, and C is bulleted because the chain holds two causes.
            val show = ex.cause?.cause != null // bullet the causes only when there is more than one
            var previous = ex.message
            var cause: Throwable? = ex.cause
            while (cause != null) {
                if (cause.message != previous) {
                    previous = cause.message
                    val msg = betterExceptionMessage(cause)
                    render(if (show) " • $msg" else msg)
                }
                cause = cause.cause
            }
        }

        /**
         * Builds a label from the class name without its "Exception" suffix, title-cased when the
         * casing conversion accepts it, joined with the localized or plain message. A class named
         * just Exception, or one with an empty simple name, leaves the label blank, so only the
         * message is shown, or "An unknown error occurred" when that is blank too.
         */
        private fun betterExceptionMessage(ex: Throwable) =
            ex.javaClass.simpleName
                .removeSuffix("Exception")
                .let { javaNameFormat ->
                    try {
                        javaNameFormat.toCasingStyle(CasingStyle.NATURAL_TITLE_CASE)
                    }catch (_: IllegalArgumentException) {
                        javaNameFormat
                    }
                }
                .let { javaName ->
                    val msg = ex.localizedMessage ?: ex.message ?: ""
                    when {
                        javaName.isBlank() -> if (msg.isBlank()) "An unknown error occurred" else msg
                        msg.isBlank() -> "Error: $javaName"
                        else -> "$javaName: $msg"
                    }
                }
    }
}
