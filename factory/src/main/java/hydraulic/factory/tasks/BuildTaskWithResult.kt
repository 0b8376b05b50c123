package hydraulic.factory.tasks

import hydraulic.factory.builds.Summarizable
import hydraulic.utils.hashing.fingerprint
import java.nio.file.Path
import kotlin.io.path.exists

/** A task that yields a value once built. */
interface BuildTaskWithResult<out T> : BuildTask, Summarizable {
    /** The value the task produced; read only after it was built. */
    val result: T

    /**
     * Describes the result for the cache keys of tasks that depend on this one: its own summary, the
     * fingerprint of a path's contents, or its text.
     */
    override fun summarize(): String = when (val r = result) {
        is Summarizable -> r.summarize()
        is Path -> if (r.exists()) "${r.fileName} ${r.fingerprint()}" else r.toString()
        else -> r.toString()
    }
}
