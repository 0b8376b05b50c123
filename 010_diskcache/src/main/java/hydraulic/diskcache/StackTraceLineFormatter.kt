package hydraulic.diskcache

/** Transform for formatting each stack trace line of the virus scanner warning. */
internal val StackTraceLineFormatter = { frame: StackTraceElement -> "$frame" }
