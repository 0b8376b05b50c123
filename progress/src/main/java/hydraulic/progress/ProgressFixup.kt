package hydraulic.progress

import hydraulic.types.progress.Progress

/**
 * Repairs the stream of reports before passing it on: ticks are clamped to the task's range, a
 * task that never announced itself gets a starting report first, and reports for a task that
 * already finished are dropped until it starts again from zero.
 */
class ProgressFixup(private val next: Progress.Consumer) : Progress.Consumer {
    private val running = HashSet<String>()
    private val finished = HashSet<String>()

    override fun accept(progress: Progress) {
        // Only out-of-range reports are rebuilt: (max 10, completed 12) becomes (10, 10), and a
        // negative count becomes 0.
        val fixed = if (progress.completed < 0 || (progress.maxTicks > 0 && progress.completed > progress.maxTicks))
            ProgressReport(progress.label, progress.maxTicks, progress.completed.coerceIn(0, maxOf(0, progress.maxTicks)), progress.units)
        else progress
        synchronized(running) {
            // Once a label has finished, only a report with completed 0 starts it again. Any other
            // report for it is dropped.
            if (fixed.label in finished) {
                if (fixed.completed != 0L) return
                finished -= fixed.label
            }
            if (fixed.label !in running) {
                running += fixed.label
                // A task whose first report is already complete gets a synthetic start report
                // (completed 0) ahead of it.
                if (fixed.isComplete) next.accept(ProgressReport(fixed.label, fixed.maxTicks, 0, fixed.units))
            }
            if (fixed.isComplete) {
                running -= fixed.label
                finished += fixed.label
            }
        }
        // Passed on outside the lock. Any synthetic start report was already sent inside it.
        next.accept(fixed)
    }
}
