package hydraulic.conveyor.tools.icon

import org.tinylog.kotlin.Logger
import picocli.CommandLine.Option

/** Options shared by the icon commands. */
open class BaseFlags {
    @Option(
        names = ["--gradient"],
        description = ["Background gradient: two colors separated by ';', or one color from which a light-to-dark gradient is derived."]
    )
    /**
     * Null when no gradient was given.
     */
    var gradient: String? = null

    /** Runs [block] and logs how long it took at trace level. */
    inline fun <T> traceElapsed(msg: String, block: () -> T): T {
        val start = System.nanoTime()
        // The time is logged even when [block] throws.
        try {
            return block()
        } finally {
            // Whole milliseconds, truncated: 1,999,999 ns logs 1 msec.
            Logger.trace { "$msg took ${(System.nanoTime() - start) / 1_000_000} msec" }
        }
    }
}
