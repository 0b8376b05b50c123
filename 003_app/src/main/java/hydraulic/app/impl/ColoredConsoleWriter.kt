/*
 * Formats tinylog entries for the console. write sends ERROR entries to stderr and all others to
 * stdout, wrapping each in a PaddedMessage that builds its text only when printed. That text is
 * built either with a mordant Terminal, through print, using its colours and theme styles, or
 * without one, through toString, using plain "**" and "*" markers. The scope name is read from the
 * entry's context under "scope-name" and shown in brackets before the message.
 */
package hydraulic.app.impl

import com.github.ajalt.mordant.rendering.TextColors
import com.github.ajalt.mordant.rendering.TextStyles
import com.github.ajalt.mordant.terminal.Terminal
import hydraulic.app.printables.PrettyPrintable
import java.io.PrintStream
import java.util.EnumSet
import org.tinylog.Level
import org.tinylog.core.LogEntry
import org.tinylog.core.LogEntryValue
import org.tinylog.writers.Writer

/**
 * A tinylog console writer.
 *
 * * `error` messages are written to stderr.
 * * all other messages are written to stdout.
 */
class ColoredConsoleWriter(properties: MutableMap<String, String>) : Writer {

    /**
     * The context is requested too, for the scope name.
     */
    override fun getRequiredLogEntryValues(): MutableCollection<LogEntryValue> =
        EnumSet.of(LogEntryValue.LEVEL, LogEntryValue.MESSAGE, LogEntryValue.EXCEPTION, LogEntryValue.CONTEXT)

    override fun write(logEntry: LogEntry) {
        val message = logEntry.message
        val exception = logEntry.exception
        val level = logEntry.level!!
        val context = logEntry.context
        val scopeName = context?.get("scope-name")

        // OFF entries print nothing; render would also return null for them.
        if (level === Level.OFF) return

        val padded = PaddedMessage(exception, level, message, scopeName)
        if (level === Level.ERROR)
            // println goes through toString, so output from write carries no terminal colours.
            System.err.println(padded)
        else
            println(padded)
    }

    override fun flush() {
        System.out.flush()
    }

    override fun close() {
        // nop
    }

    companion object {
        private const val symbol = "❯ "
    }


    class PaddedMessage(private val exception : Throwable?, private val level: Level, private val loggedMessage : String?, private val scope : String?) : PrettyPrintable {
        private fun render(terminal : Terminal?): String? {
            // Falls back to the exception's message, then to a placeholder; e.g. a null message
            // with an exception whose message is "disk full" prints "disk full".
            val msg = loggedMessage ?: exception?.message ?: "<no message>"
            // E.g. "a\nb" becomes "a\n\tb", which indents continuation lines.
            val message = msg.replace("\n", "\n\t")
            val scopePrefix = scope?.let {
               terminal?.theme?.muted?.invoke("[$it] ") ?: "[$it] "
            } ?: ""

            // E.g. "❯ [build] done".
            val prefixedMessage = symbol + scopePrefix + message
            return when (level) {
                Level.ERROR -> addException(  terminal?.let {
                    TextColors.red(prefixedMessage)
                } ?: "** $prefixedMessage")
                Level.WARN -> addException( (terminal?.theme?.warning?.invoke(prefixedMessage)) ?: "* $prefixedMessage")
                Level.INFO -> addException(prefixedMessage)
                Level.DEBUG -> addException(prefixedMessage)
                Level.TRACE -> addException (terminal?.let {
                    TextStyles.dim(prefixedMessage)
                } ?: prefixedMessage)
                // A null result here makes print write nothing and toString return an empty
                // string.
                Level.OFF -> null
            }
        }

        override fun print(terminal: Terminal, stream: PrintStream) {
            val msg = render(terminal) ?: return
            stream.print(msg)
        }

        override  fun toString(): String {
            return render(null) ?: ""
        }

        private fun addException(rendered: String): String {
            // Appends only the exception and its top stack frame, if it has one, not the full trace.
            return rendered + (if(exception != null) System.lineSeparator() + exception.toString() + (exception.stackTrace.firstOrNull()?.let { " @ $it" } ?: "") else "")
        }


    }
}
