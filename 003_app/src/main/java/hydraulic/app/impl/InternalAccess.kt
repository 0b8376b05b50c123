package hydraulic.app.impl

import hydraulic.app.Application
import java.nio.file.Path

/** What the framework needs of a running program. */
internal interface InternalAccess : AutoCloseable {
    /** Holds log.latest.txt, the numbered older logs and the logging.txt override. */
    val pathToLogging: Path
    /**
     * RunningApp resolves these three lazily and doesn't create them.
     */
    val pathToCache: Path
    val pathToPersistentData: Path
    val pathToConfiguration: Path
    /** Where the program is installed. */
    val pathToAppFiles: Path
    val applicationMetadata: Application.Metadata
    val baseFlags: AppFlags

    fun init()
    override fun close()
}
