/*
 * Console helpers that pair each printed notice with a tinylog entry. Info and warning notices go
 * to standard output and errors to standard error; an optional throwable is passed to the logger
 * only. warnOnce removes repeated warnings by their text and passes each new one to the registered
 * hooks. prompt wraps its arguments in a Prompt object, gives it to print, and returns whatever
 * its handleResponse stored.
 */
package hydraulic.app.printables

import com.github.ajalt.mordant.terminal.Terminal

import hydraulic.types.printables.Notice
import hydraulic.utils.os.CurrentOperatingSystem

import java.util.Collections

import org.tinylog.kotlin.Logger

/**
 * Callbacks that warnOnce runs with the message after it prints a warning for the first time.
 */
val globalWarningHooks = mutableListOf<(CharSequence) -> Unit>()

/**
 * Texts already warned about. The set is synchronized so that concurrent warnOnce calls with the
 * same text print it once.
 */
private val warnedAlready = Collections.synchronizedSet(HashSet<String>())

// Windows console outside of Windows Terminal (which sets WT_SESSION).
private val oldWindowsTerminal = CurrentOperatingSystem.isRunningOnWindows() && System.getenv("WT_SESSION") == null

/**
 * Interactive output alone is not enough: on Windows with WT_SESSION unset this is false.
 */
val Terminal.fancy: Boolean
    get() = !oldWindowsTerminal && info.outputInteractive

object PrintUtils {
    fun printInfo(message: CharSequence) {
        println(Notice.Info(message))
        Logger.info(message)
    }

    fun printWarning(message: CharSequence) {
        println(Notice.Warning(message))
        Logger.warn(message)
    }

    @JvmOverloads
    fun printError(message: CharSequence, throwable: Throwable? = null) {
        System.err.println(Notice.Error(message))
        if (throwable != null) {
            Logger.error(throwable, message.toString())
        } else {
            Logger.error(message)
        }
    }

    fun warnOnce(message: CharSequence) {
        // add returns true only when the text is new, so a repeated warning skips both the print
        // and the hooks.
        warnedAlready.add(message.toString()).takeIf { it }?.run {
            printWarning(message)
            globalWarningHooks.forEach { it(message) }
        }
    }

    fun getFancy(terminal: Terminal) = terminal.fancy

    fun prompt(
        question: Any? = null,
        hideInput: Boolean = false,
        promptPrefix: String = "",
        promptSuffix: String = "❯ ",
        default: String? = null,
        validateResponse: (String) -> Result<String> = { Result.success(it) },
    ): String? {
        // Stays null unless handleResponse is called during the print below.
        var value: String? = null
        print(object : Prompt(
            question,
            hideInput,
            promptPrefix,
            promptSuffix,
            default,
            validateResponse
        ) {
            override fun handleResponse(response: String?) {
                value = response
            }
        })
        return value
    }
}
