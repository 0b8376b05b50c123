/*
 * Base class for a question, holding its input options and a validator that accepts any answer by
 * default. Subclasses receive the answer through handleResponse. Turning a prompt into text throws
 * NoTerminalException rather than returning a string.
 */
package hydraulic.app.printables

abstract class Prompt(
    val question: Any?,
    val hideInput: Boolean = false,
    val promptPrefix: String = "",
    val promptSuffix: String = "❯ ",
    val default: String? = null,
    val validateResponse: (String) -> Result<String> = { Result.success(it) }
) {
    abstract fun handleResponse(response: String?)

    fun noTerminal() {
        throw NoTerminalException()
    }

    override fun toString(): String {
        noTerminal()
        return ""
    }
}
