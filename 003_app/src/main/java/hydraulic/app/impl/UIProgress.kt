package hydraulic.app.impl

import hydraulic.types.progress.Progress

/**
 * Delegates everything to [progress], but renders as an empty string.
 */
internal class UIProgress(progress: Progress) : Progress by progress {
    /**
     * Renders empty so printing it as part of text adds nothing visible.
     */
    override fun toString(): String = ""
}
