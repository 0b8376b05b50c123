@file:JvmName("GlobalProgressTrackerKt")

package hydraulic.app.impl

import hydraulic.types.progress.Progress
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Guards _tracker; ReentrantLock lets closeGlobalProgressTracker call close(), which locks again
 * on the same thread.
 */
internal val lock = ReentrantLock()
internal var _tracker: GlobalProgressTracker? = null

/**
 * Lazily creates one shared tracker; after close() the next call creates a fresh one.
 */
fun getGlobalTracker(): Progress.Consumer = lock.withLock {
    _tracker?.let { return it }
    val globalProgressTracker = GlobalProgressTracker()
    _tracker = globalProgressTracker
    _tracker!!
}

/**
 * Close global progress tracker if it exists.
 */
fun closeGlobalProgressTracker() {
    lock.withLock {
        _tracker?.close()
    }
}
