package hydraulic.progress

import hydraulic.types.progress.Progress
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Delivers reports to a consumer on a thread of its own, in order, so that a slow display never
 * holds up the work being reported. Closing waits for the queued reports to be delivered.
 */
class ProgressConsumerInvoker private constructor(private val delegate: Progress.Consumer) : Progress.Consumer, AutoCloseable {
    /**
     * One thread keeps the reports in order. It is a daemon thread so that an invoker that is
     * never closed doesn't keep the JVM alive.
     */
    private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "Progress display").apply { isDaemon = true } }

    override fun accept(progress: Progress) {
        executor.execute { delegate.accept(progress) }
    }

    override fun close() {
        executor.shutdown()
        // Waits at most 10 seconds. The delegate is closed afterwards in either case.
        executor.awaitTermination(10, TimeUnit.SECONDS)
        (delegate as? AutoCloseable)?.close()
    }

    companion object {
        /**
         * Static for Java callers.
         */
        @JvmStatic
        fun wrap(consumer: Progress.Consumer) = ProgressConsumerInvoker(consumer)
    }
}
