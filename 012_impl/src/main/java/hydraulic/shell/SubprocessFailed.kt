package hydraulic.shell

/**
 * A command run by [Shell.invoke] exited with a non-zero [exitCode]. The message holds the command
 * and whatever it printed.
 */
class SubprocessFailed(val command: String, val exitCode: Int, val output: String) : Exception(
    "Command failed with exit code $exitCode${signalNameOf(exitCode)?.let { " ($it)" } ?: ""}: $command" +
            (if (output.isBlank()) "" else "\n\n${output.trimEnd()}")
) {
    /** The name of the signal that ended the process, such as "SIGINT", or null if it exited by itself. */
    val signalName: String? get() = signalNameOf(exitCode)
}

// A process killed by a signal reports 128 plus the signal number as its exit code.
private fun signalNameOf(exitCode: Int): String? = when (exitCode - 128) {
    // Only these signals are named; other exit codes give null. For example, 130 is 128 + 2 and
    // reads as SIGINT, while 3 reads as null.
    1 -> "SIGHUP"
    2 -> "SIGINT"
    3 -> "SIGQUIT"
    6 -> "SIGABRT"
    9 -> "SIGKILL"
    11 -> "SIGSEGV"
    13 -> "SIGPIPE"
    15 -> "SIGTERM"
    else -> null
}
