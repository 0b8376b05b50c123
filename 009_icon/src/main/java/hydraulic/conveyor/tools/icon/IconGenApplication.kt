/*
 * Makes IconGen runnable under AppFrameworkRuntime and lets a progress consumer be attached, which
 * subcommands such as ResampleCommand read through their parent.
 */
package hydraulic.conveyor.tools.icon

import hydraulic.app.impl.AppFrameworkRuntime
import hydraulic.types.progress.Progress

/** The runnable form of [IconGen]: its `main` starts the program. */
class IconGenApplication : IconGen(), Progress.Trackable {
    override var progressTracker: Progress.Consumer? = null
        /**
         * Only trackProgressWith assigns the tracker; null means progress goes unreported.
         */
        private set

    override fun trackProgressWith(tracker: Progress.Consumer?): IconGenApplication = apply { progressTracker = tracker }

    companion object {
        @JvmStatic
        val metadata = AppFrameworkRuntime.metadataFor(IconGen::class.java)

        @JvmStatic
        fun main(args: Array<String>) {
            AppFrameworkRuntime.run(IconGenApplication(), metadata, args)
        }
    }
}
