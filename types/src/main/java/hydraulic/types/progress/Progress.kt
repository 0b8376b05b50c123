package hydraulic.types.progress

/**
 * A snapshot of a task's progress. Reports with the same [label] describe the same task; a task is
 * finished when [completed] reaches [maxTicks], or, when [maxTicks] is 0 (an indeterminate task),
 * when [completed] is above 0.
 */
interface Progress {
    val label: String
    val maxTicks: Long
    val completed: Long
    val units: Units

    /**
     * With maxTicks 0 or below, one completed tick finishes the task; with 10, completed must
     * reach 10, and overshooting also counts.
     */
    val isComplete: Boolean get() = if (maxTicks > 0) completed >= maxTicks else completed > 0

    enum class Units { TICKS, BYTES }

    /** Receives progress reports. */
    fun interface Consumer {
        fun accept(progress: Progress)
    }

    /** Something that reports its progress to a [Consumer]. */
    interface Trackable {
        val progressTracker: Consumer?

        /** Sends future progress to [tracker] and returns this object. */
        fun trackProgressWith(tracker: Consumer?): Trackable
    }
}

/** A progress snapshot that can produce its successors. */
interface ImmutableProgress : Progress {
    /** A copy with [delta] more ticks completed. */
    fun withIncremented(delta: Long = 1): ImmutableProgress
}
