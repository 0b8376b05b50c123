/*
 * Defines a test program with four commands: one prints, one echoes its first positional argument,
 * one throws a UserError and one fails with an IllegalStateException. The concrete subclass's main
 * hands an instance, plus the metadata read from TestApp, to the framework runtime.
 */
package hydraulic.app.impl

import hydraulic.app.Application
import hydraulic.utils.error.UserError
import picocli.CommandLine.Command
import picocli.CommandLine.Parameters

/** A small program run by the framework tests. */
@Application.Generate(cliName = "test-app", vendor = "Tests")
@Command
abstract class TestApp : Application {
    @Command
    fun ok() = println("hello")

    @Command(name = "needs-arg")
    fun needsArg(@Parameters(index = "0") arg: String) = println(arg)

    @Command(name = "user-error")
    fun userError(): Unit = throw UserError("The input is bad.")

    @Command
    fun crash(): Unit = error("boom")
}

class TestAppApplication : TestApp() {
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            AppFrameworkRuntime.run(TestAppApplication(), AppFrameworkRuntime.metadataFor(TestApp::class.java), args)
        }
    }
}
