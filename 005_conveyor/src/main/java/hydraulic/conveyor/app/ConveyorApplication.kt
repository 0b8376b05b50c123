package hydraulic.conveyor.app

import hydraulic.app.impl.AppFrameworkRuntime
import hydraulic.factory.builds.BuildSystemApplication
import picocli.CommandLine

/** The runnable form of [Conveyor]: its `main` starts the program. */
class ConveyorApplication : Conveyor() {
    companion object {
        @JvmStatic
        val metadata = AppFrameworkRuntime.metadataFor(Conveyor::class.java)

        @JvmStatic
        fun main(args: Array<String>) {
            AppFrameworkRuntime.run(ConveyorApplication(), metadata, args)
        }

        /**
         * Runs the command line [args] in this process, without the start-up and exit of [main],
         * and returns the program to look at its build. A failure is thrown as it is.
         */
        @JvmStatic
        fun test(args: Array<String>): BuildSystemApplication {
            val app = ConveyorApplication()
            val cmd = AppFrameworkRuntime.commandLine(app, metadata)
            cmd.commandSpec.parser().collectErrors(false)
            // picocli prints and swallows what a handler throws, so the failure is kept and thrown after.
            var failure: Exception? = null
            cmd.executionExceptionHandler = CommandLine.IExecutionExceptionHandler { e, _, _ -> failure = e; 1 }
            cmd.parameterExceptionHandler = CommandLine.IParameterExceptionHandler { e, _ -> failure = e; 2 }
            cmd.execute(*args)
            failure?.let { throw it }
            return app
        }
    }
}
