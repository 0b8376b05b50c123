/*
 * Picocli fills these fields while parsing, after AppFrameworkRuntime.commandLine adds an instance
 * to the command as a mixin.
 */
package hydraulic.app.impl

import picocli.CommandLine.Option

/** The options every program gets from the app framework. */
class AppFlags {
    /**
     * With no value given, showLog becomes "<default>". That keeps it distinct from null (option
     * absent) and from error or report.
     */
    @Option(
        names = ["--show-log"], arity = "0..1", fallbackValue = "<default>", paramLabel = "error|report",
        description = ["Show the log of the last run. 'error' shows it whenever a run fails, 'report' sends it as a crash report."]
    )
    var showLog: String? = null

    /**
     * Each -v adds one entry, so the array's length is the detail level.
     */
    @Option(names = ["-v", "--verbose"], description = ["Log to the console too. Repeat for more detail."])
    var verbosity = BooleanArray(0)

    @Option(names = ["--show-legal"], description = ["Show the legal notices of the software this program includes."])
    var showLegal = false

    @Option(names = ["--agree-to-license"], paramLabel = "VERSION", description = ["Agree to the given version of the license agreement."])
    var agreeToLicense: Int? = null
}
