package hydraulic.types.printables

/**
 * A message with a severity. Printed to a terminal it is styled by severity; [toString] is the
 * plain form, which marks warnings with "*" and errors with "**".
 */
sealed class Notice(val message: CharSequence) {
    class Info(message: CharSequence) : Notice(message) {
        override fun toString() = message.toString()
    }

    class Warning(message: CharSequence) : Notice(message) {
        override fun toString() = "* $message"
    }

    /**
     * An error prints as "** disk full **" and a warning as "* disk full".
     */
    class Error(message: CharSequence) : Notice(message) {
        override fun toString() = "** $message **"
    }
}
