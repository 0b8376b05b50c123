package hydraulic.utils.error

/**
 * An error caused by the user's input or environment rather than by a bug. It is shown as a short
 * message with its causes and no stack trace, and the program exits with code 2.
 *
 * @param includeStack whether the stack of the cause is worth showing to the user.
 */
open class UserError @JvmOverloads constructor(
    message: String? = null,
    cause: Throwable? = null,
    val includeStack: Boolean = false
) : Exception(message ?: cause?.message ?: "", cause) {
    constructor(cause: Throwable) : this(null, cause)

    override val message: String get() = super.message!!

    /** The text shown on the console. */
    open val prettyMessage: String get() = message

    companion object {
        /** Throws a [UserError] with [message] when [condition] is false. */
        @JvmStatic
        fun verify(condition: Boolean, message: String) {
            if (!condition) throw UserError(message)
        }

        /** Returns [value], or throws a [UserError] with [message] when it is null. */
        @JvmStatic
        fun <T : Any> verifyNotNull(value: T?, message: String): T = value ?: throw UserError(message)
    }
}
