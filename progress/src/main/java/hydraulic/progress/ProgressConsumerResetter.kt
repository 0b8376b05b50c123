package hydraulic.progress

import hydraulic.types.progress.Progress

/**
 * Passes reports to a consumer made by [factory] on the first report. When every task it has seen
 * has finished, that consumer is closed (if it is [AutoCloseable]) and the next report makes a new
 * one.
 */
class ProgressConsumerResetter(private val factory: () -> Progress.Consumer) : Progress.Consumer, AutoCloseable {
    private var delegate: Progress.Consumer? = null
    private val running = HashSet<String>()

    @Synchronized
    override fun accept(progress: Progress) {
        // The consumer is created lazily, here and again after every close.
        val d = delegate ?: factory().also { delegate = it }
        if (progress.isComplete) running -= progress.label else running += progress.label
        d.accept(progress)
        // Closes only after passing the report on, so the delegate still sees the last task
        // finish. The next report then calls the factory again.
        if (running.isEmpty()) close()
    }

    @Synchronized
    override fun close() {
        (delegate as? AutoCloseable)?.close()
        delegate = null
    }
}
