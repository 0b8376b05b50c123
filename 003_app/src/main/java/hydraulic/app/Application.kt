package hydraulic.app

import java.net.URI

/**
 * A command-line program run by the app framework. The program is an abstract picocli command
 * class marked with [Generate]; the class named `<Name>Application` beside it holds `main`, which
 * hands an instance to [hydraulic.app.impl.AppFrameworkRuntime.run].
 */
interface Application {
    /** Runs once start-up (logging, legal notices, the license agreement) is done, before the command. */
    fun init() {}

    /** Runs after the command, even if it failed. */
    fun close() {}

    /**
     * Built by AppFrameworkRuntime.metadataFor from the Generate annotation. An empty displayName
     * becomes the annotated class's name in title case, and empty URL strings become null. The
     * version comes from the jar manifest, which is why Generate has no version of its own.
     */
    class Metadata(
        val displayName: String,
        val vendor: String,
        /** "Dev" for a development build. */
        val version: String,
        /** The command's name, used for its usage text and the names of its environment variables. */
        val cliName: String,
        val description: List<String> = emptyList(),
        /** Whether a person reads standard output, so progress is worth printing even without a terminal. */
        val stdOutIsForHumans: Boolean = true,
        val bugSubmissionURL: URI? = null,
        /** Where crash reports (the log file) are posted, or null if there is no such server. */
        val crashReportURL: URI? = null,
    )

    /** Marks the program's command class; the metadata is read from it. */
    @Target(AnnotationTarget.CLASS)
    @Retention(AnnotationRetention.RUNTIME)
    annotation class Generate(
        val cliName: String,
        val vendor: String,
        val description: Array<String> = [],
        /** Defaults to the class name in title case. */
        val displayName: String = "",
        val stdOutIsForHumans: Boolean = true,
        val bugSubmissionURL: String = "",
        val crashReportURL: String = "",
    )
}
