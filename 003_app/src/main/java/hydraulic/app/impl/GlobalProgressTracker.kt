/*
 * Keeps one process-wide progress consumer, guarded by a lock. getGlobalTracker creates it on
 * first use and hands back the same one until it is closed. Each update passes through
 * ProgressFixup to a splitter that sends it both to a logger and to stdout as a UIProgress;
 * closing prints CloseUIProgress.
 */
package hydraulic.app.impl

import hydraulic.progress.ProgressConsumerResetter
import hydraulic.progress.ProgressFixup
import hydraulic.progress.ProgressLogger
import hydraulic.types.progress.Progress
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class GlobalProgressTracker: Progress.Consumer, AutoCloseable {
    val log = ProgressConsumerResetter { ProgressLogger() }
    val splitter = Progress.Consumer {
        log.accept(it)

        System.out.print(UIProgress(it))
    }
    val fixup = ProgressFixup(splitter)

    override fun accept(progress: Progress) {
        fixup.accept(progress)
    }

    override fun close() {
        lock.withLock {
            System.out.print(CloseUIProgress)
            // Clearing it lets the next getGlobalTracker call build a new tracker.
            _tracker = null
        }
    }
}

internal val lock = ReentrantLock()
internal var _tracker: GlobalProgressTracker? = null

fun getGlobalTracker(): Progress.Consumer = lock.withLock {
    _tracker?.let { return it }
    val globalProgressTracker = GlobalProgressTracker()
    _tracker = globalProgressTracker
    globalProgressTracker
}

/**
 * Close global progress tracker if it exists.
 */
fun closeGlobalProgressTracker() {
    lock.withLock {
        _tracker?.close()
    }
}
