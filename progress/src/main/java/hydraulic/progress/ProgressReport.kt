package hydraulic.progress

import hydraulic.types.progress.ImmutableProgress
import hydraulic.types.progress.Progress

/**
 * A progress snapshot. With [maxTicks] 0 the task is indeterminate, and a [completed] above 0
 * reports that it finished.
 */
data class ProgressReport(
    override val label: String = "",
    override val maxTicks: Long = 0,
    override val completed: Long = 0,
    override val units: Progress.Units = Progress.Units.TICKS,
) : ImmutableProgress {
    /**
     * Keeps the label, size and units, and only moves completed.
     */
    override fun withIncremented(delta: Long) = copy(completed = completed + delta)
}

/** Discards all progress. */
object IgnoreProgress : Progress.Consumer {
    /**
     * Lets callers pass a consumer where null isn't accepted.
     */
    override fun accept(progress: Progress) {}
}
