/*
 * A UIProgressTracker whose every method does nothing, so progress passed to it is discarded.
 */
package hydraulic.app.impl

import hydraulic.types.progress.Progress

internal object IgnoreUIProgress: UIProgressTracker {
    override fun suppressProgressTerminalIO() {}

    override fun resumeProgressTerminalIO() {}

    override fun accept(progress: Progress) {}

    override fun close() {}
}
