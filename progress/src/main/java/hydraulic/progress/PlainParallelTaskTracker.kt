package hydraulic.progress

import hydraulic.types.progress.Progress

/**
 * Prints a plain line when a task starts and another when it finishes, for output that is read by
 * a person but can't be animated.
 */
class PlainParallelTaskTracker : Progress.Consumer {
    private val running = HashSet<String>()

    override fun accept(progress: Progress) {
        // Unlabelled reports are never printed.
        if (progress.label.isEmpty()) return
        val line = synchronized(running) {
            when {
                // "done" is printed only for a label that was seen starting, and only once.
                progress.isComplete -> if (running.remove(progress.label)) "${progress.label}: done" else null
                // Later reports for a running task print nothing, because add returns false.
                running.add(progress.label) -> "${progress.label} ..."
                else -> null
            }
        } ?: return
        // Printed outside the lock, so a slow console doesn't block other reporting threads.
        println(line)
    }
}
