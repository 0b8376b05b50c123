/*
 * Routes progress updates to one sink chosen at construction: a resettable animated terminal
 * tracker on fancy terminals, a plain parallel-task tracker when stdout is read by people, or
 * nothing. Suppress and resume calls nest through a counter. While the counter is above zero,
 * updates are dropped and any live animation is stopped, and the last matching resume restarts it.
 */
package hydraulic.app.impl

import com.github.ajalt.mordant.terminal.Terminal
import hydraulic.app.printables.fancy
import hydraulic.progress.IgnoreProgress
import hydraulic.progress.PlainParallelTaskTracker
import hydraulic.progress.ProgressConsumerInvoker
import hydraulic.progress.ProgressConsumerResetter
import hydraulic.progress.TerminalProgressTracker
import hydraulic.types.progress.Progress
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class UIProgressTrackerImpl(terminal: Terminal, stdOutIsForHumans: Boolean) : UIProgressTracker {
    private val lock = ReentrantLock()
    private val suppressCounter = AtomicInteger(0)
    private var terminalTracker: TerminalProgressTracker? = null

    private val tracker: Progress.Consumer = when {
        terminal.fancy -> {
            ProgressConsumerInvoker.wrap(
                ProgressConsumerResetter {
                    // A tracker created while output is suppressed stops its animation at once, so
                    // it honours the current suppression.
                    terminalTracker = TerminalProgressTracker(terminal)
                    if (suppressCounter.get() > 0) {
                        terminalTracker!!.stopAnimation()
                    }
                    terminalTracker!!
                }
            )
        }
        stdOutIsForHumans -> PlainParallelTaskTracker()
        else -> IgnoreProgress
    }

    override fun suppressProgressTerminalIO() {
        // The lock keeps each counter change and its stop or resume together, so concurrent
        // suppress and resume calls cannot interleave them.
        lock.withLock {
            if (suppressCounter.getAndIncrement() == 0)
                terminalTracker?.stopAnimation()
        }
    }

    override fun resumeProgressTerminalIO() {
        lock.withLock {
            // check throws IllegalStateException if resume is called more often than suppress.
            val count = suppressCounter.decrementAndGet().also { check(it >= 0) }
            if (count == 0)
                terminalTracker?.resumeAnimation()
        }
    }

    override fun accept(progress: Progress) {
        if (suppressCounter.get() == 0)
            tracker.accept(progress)
    }

    override fun close() {
        if (tracker is AutoCloseable) tracker.close()
    }
}
