/*
 * Reports every failure the same way and maps it to an exit code. Constructing the handler makes
 * it the JVM default uncaught-exception handler. Picocli command failures are printed to stderr as
 * a RenderableException, then logged, and exitCode decides the result. Before logging, the cause
 * chain is walked so each ExtendedNoSuchFileException learns which app directories may have their
 * contents logged.
 */
package hydraulic.app.impl

import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.error.UserError
import java.util.concurrent.ExecutionException
import org.tinylog.kotlin.Logger
import picocli.CommandLine
import picocli.CommandLine.IExecutionExceptionHandler
import picocli.CommandLine.ParseResult

/**
 * Handle all possible exceptions consistently:
 *
 * * makes sure they're all reported in the same way, and
 * * the command exit code is consistent.
 */
internal class ExceptionHandler(private val instance: AppFrameworkInstance) : IExecutionExceptionHandler, Thread.UncaughtExceptionHandler {

    init {
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    private fun prepareExceptionForLogging(e: Throwable) {
        var ex: Throwable? = e
        while (ex != null) {
            if (ex is ExtendedNoSuchFileException) {
                // Cache and persistent-data paths are read in runCatching, so if reading one
                // throws it is simply left out.
                val okDirs = listOfNotNull (
                    instance.app.pathToLogging,
                    runCatching { instance.app.pathToCache }.getOrNull(),
                    runCatching { instance.app.pathToPersistentData }.getOrNull(),
                    instance.app.pathToConfiguration
                )
                ex.parentsInWhichContentsLoggingIsOK = okDirs.toSet()
            }
            ex = ex.cause
        }
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        prepareExceptionForLogging(e)
        Logger.error(e, "Uncaught exception in ${t.name} (TID ${t.id})")
    }


    override fun handleExecutionException(originalEx: Exception, cmd : CommandLine?, parseResult: ParseResult): Int {
        try {
            // An ExecutionException is reported through its cause; a null cause throws here and
            // ends in the catch below.
            val e = if (originalEx is ExecutionException) originalEx.cause!! else originalEx
            val renderable = RenderableException(e)

            // Report on the console; user errors are also written to the log.
            System.err.println(renderable)
            if (e is UserError) {
                prepareExceptionForLogging(e)
                // substringAfter drops the trace's leading message so it is not logged twice.
                Logger.error("User error, reported on the console:\n${e.message}${e.stackTraceToString().substringAfter(e.message)}")
            } else {
                uncaughtException(Thread.currentThread(), e)
            }

            return exitCode(e)
        } catch(e : Throwable) {
            e.printStackTrace(System.err)
            // If reporting fails, the raw trace goes to stderr and -99 is returned.
            return -99
        }

    }

    companion object {
        fun exitCode(ex : Throwable) : Int {
            // Any IOException, file-not-found included, exits with 2 like a UserError; anything
            // else, e.g. IllegalStateException, gives 1.
            val isUserError = ex is UserError || ex is java.io.FileNotFoundException ||
                    ex is java.nio.file.NoSuchFileException || ex is kotlin.io.NoSuchFileException || ex is java.io.IOException
            return if (isUserError) 2 else 1
        }
    }
}
