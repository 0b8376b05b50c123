package hydraulic.app.impl

import hydraulic.progress.ProgressConsumerResetter
import hydraulic.progress.ProgressFixup
import hydraulic.progress.ProgressLogger
import hydraulic.types.progress.Progress
import kotlin.concurrent.withLock

internal class GlobalProgressTracker: Progress.Consumer, AutoCloseable {
    /**
     * Progress goes both to a logger and to the console UI, after passing through ProgressFixup.
     */
    val log = ProgressConsumerResetter { ProgressLogger() }
    val splitter = Progress.Consumer {
        log.accept(it)

        val p = UIProgress(it)
        System.out.print(p)
    }
    val fixup = ProgressFixup(splitter)

    override fun accept(progress: Progress) {
        fixup.accept(progress)
    }

    /**
     * Takes the shared lock so closing and clearing the global slot cannot race with
     * getGlobalTracker creating a new one.
     */
    override fun close() {
        lock.withLock {
            System.out.print(CloseUIProgress)
            _tracker = null
        }
    }
}
