/*
 * Logs each task's start and, when its completion report arrives, its duration at debug level,
 * tracking start times per label.
 */
package hydraulic.progress

import hydraulic.types.progress.Progress
import org.tinylog.kotlin.Logger

/** Logs when each task starts and finishes, with how long it took. */
class ProgressLogger : Progress.Consumer {
    private val started = HashMap<String, Long>()

    override fun accept(progress: Progress) {
        synchronized(started) {
            // The first report of any label starts the clock; if a completion arrives first, both
            // lines are logged, showing about 0.0 seconds.
            val start = started.getOrPut(progress.label) {
                Logger.debug { "Started: ${progress.label}" }
                System.nanoTime()
            }
            if (progress.isComplete) {
                started.remove(progress.label)
                Logger.debug { "Finished: ${progress.label} (%.1f seconds)".format((System.nanoTime() - start) / 1e9) }
            }
        }
    }
}
