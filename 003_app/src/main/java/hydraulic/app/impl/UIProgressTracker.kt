/*
 * Closable progress consumer whose terminal output can be temporarily suppressed and resumed.
 */
package hydraulic.app.impl

import hydraulic.types.progress.Progress

internal interface UIProgressTracker : Progress.Consumer, AutoCloseable {
    fun suppressProgressTerminalIO()
    fun resumeProgressTerminalIO()
}
