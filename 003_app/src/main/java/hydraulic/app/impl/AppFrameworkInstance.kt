/*
 * Runs application startup and shutdown as a picocli execution strategy. execute answers help and
 * version requests, handles the --show-log viewing and reporting modes, and then, in this order,
 * sets the HTTP user agent, configures tinylog, logs startup details, creates the cache directory,
 * shows legal notices and the license agreement, and runs the matched command inside app.use.
 * finish shuts logging down once, appends the exit code to the latest log, and on a failing exit
 * code offers the log or a crash report before ending the process. The log viewer parses the line
 * layout that setupTinyLog configures, and the license check stores the agreed version in the
 * cache directory so later runs skip the prompt.
 */
package hydraulic.app.impl

import com.github.ajalt.mordant.markdown.Markdown
import com.github.ajalt.mordant.rendering.TextColors
import com.github.ajalt.mordant.rendering.TextStyle
import com.github.ajalt.mordant.rendering.TextStyles
import com.github.ajalt.mordant.terminal.Terminal
import hydraulic.app.Application
import hydraulic.app.printables.NoTerminalException
import hydraulic.app.printables.PrettyPrintable
import hydraulic.app.printables.PrintUtils
import hydraulic.types.printables.Notice
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.HTTP
import hydraulic.utils.grabbag.hashToHSLColor
import hydraulic.utils.os.CurrentOperatingSystem
import java.io.BufferedWriter
import java.io.PrintStream
import java.lang.System.getenv
import java.lang.management.ManagementFactory
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.Properties
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.bufferedReader
import kotlin.io.path.exists
import kotlin.io.path.isReadable
import kotlin.io.path.outputStream
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.system.exitProcess
import org.tinylog.configuration.Configuration
import org.tinylog.kotlin.Logger
import org.tinylog.provider.ProviderRegistry
import picocli.CommandLine
import picocli.CommandLine.MissingParameterException
import picocli.CommandLine.ParseResult

/**
 * App startup code: runs the Picocli parse result, sets up logging,
 * shows legal texts and the license agreement, and handles crash reporting.
 */
internal class AppFrameworkInstance(
    internal val app: InternalAccess,
    private val metadata: Application.Metadata,
) : CommandLine.IExecutionStrategy {
    /**
     * Built on first use. It links the bug submission URL, showing it without any "mailto:"
     * prefix, or leaves out the "to ..." part when no URL is set, and always ends with the path of
     * log.latest.txt; callers put "Please " or "you can " in front of it.
     */
    internal val bugReportMessage by lazy {
        val path = app.pathToLogging.resolve("log.latest.txt")
        "submit a bug report ${
            app.applicationMetadata.bugSubmissionURL?.let {
                "to " + TextStyles.hyperlink(it.toString())(it.toString().removePrefix("mailto:")) + " "
            } ?: ""
        }with the log file below:\n$path"
    }

    /**
     * Set only after setupTinyLog has replaced the configuration, so finish does not shut down or
     * append to logging when startup failed before that point.
     */
    private var loggingInitialized: Boolean = false
    /**
     * Its text is loaded after every other configuration source, so any key it repeats replaces
     * the earlier value.
     */
    private val tinyLogOverrideFile = app.pathToLogging.resolve("logging.txt")
    /**
     * getAndSet makes shutdownLogging run its body at most once, even if finish is reached more
     * than once or from several threads.
     */
    private val loggingShutdownAlready = AtomicBoolean(false)

    private fun checkParseErrors(errors: List<Exception>) {
        if (errors.isNotEmpty()) {
            // Throws the first error and attaches the remaining ones as suppressed exceptions, so
            // the handler sees every parse problem; an empty list does nothing.
            throw errors[0].apply { errors.drop(1).forEach { addSuppressed(it) } }
        }
    }

    override fun execute(parseResult: ParseResult): Int {
        Thread.currentThread().name = "${metadata.displayName} main thread"

        // Help and version output skip all setup, including logging and the license check.
        if (parseResult.isUsageHelpRequested || parseResult.isVersionHelpRequested) {
            return CommandLine.RunLast().execute(parseResult)
        }

        // Runs before the --show-log modes because they print through terminal-aware printables
        // and the pager.
        initializeTerminalAccess(metadata.stdOutIsForHumans)

        // In the log-viewing and report modes, missing required parameters are ignored so that a
        // bare --show-log works without the command's other arguments, while every other parse
        // error still stops the run.
        if (app.baseFlags.showLog == "<default>") {
            checkParseErrors(parseResult.errors().filter { it !is MissingParameterException })
            displayLastLogFile(false)
            return 0
        }
        if (app.baseFlags.showLog == "report") {
            checkParseErrors(parseResult.errors().filter { it !is MissingParameterException })
            sendCrashReport()
            return 0
        }

        // Normal runs treat every parse error as fatal, including missing parameters.
        checkParseErrors(parseResult.errors())

        // A failure in any setup step or in app.init is reported by ExceptionHandler and its exit
        // code is returned, so the command itself never runs.
        try {
            HTTP.setDefaultUserAgent(
                "${metadata.vendor} ${metadata.displayName} ${metadata.version}"
            )
            // Must come before the first Logger call. Configuration.replace fails once tinylog is
            // in use, and setupTinyLog turns that failure into an error.
            setupTinyLog()
            logStartupMessage(parseResult)
            maybeCreateCacheDirectory()
            Logger.trace { "Reached app startup in ${AppFrameworkRuntime.secondsSinceMainWasReached()} seconds." }
            // With --show-legal and a notices file present, this exits the process, so the license
            // check and app.init never run.
            maybeDisplayThirdPartyLegalNotices()
            // Runs before app.init. Refusing the agreement throws UserError, which the catch below
            // reports.
            maybeShowEULA(parseResult)

            app.init()
        } catch (e: Exception) {
            ExceptionHandler(this).handleExecutionException(e, null, parseResult)
            return ExceptionHandler.exitCode(e)
        }

        // app.use closes the application after the command returns or throws.
        return app.use {
            CommandLine.RunLast().execute(parseResult)
        }
    }

    /**
     * An UnsupportedOperationException while checking or creating the directory is swallowed.
     * Other I/O exceptions propagate to the caller.
     */
    private fun maybeCreateCacheDirectory() {
        try {
            if (Files.notExists(app.pathToCache))
                Files.createDirectories(app.pathToCache)
        } catch (e: UnsupportedOperationException) {
            // Just give up.
        }
    }

    /**
     * Closes progress tracking, shuts logging down if it was set up, handles the failure
     * follow-up, and always ends the JVM with exitCode.
     */
    fun finish(exitCode: Int) {
        closeGlobalProgressTracker()

        // From here on, an uncaught exception on any thread prints the thread name, its id and the
        // stack trace to stderr, then exits with -99.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            System.err.println("Uncaught exception in ${t.name} (TID ${t.id})")
            e.printStackTrace(System.err)
            exitProcess(-99)
        }

        if (loggingInitialized) shutdownLogging(exitCode)

        // Exit code 0 and code 2, which maybeShowEULA also uses, skip both the log display and the
        // crash-report offer.
        if (exitCode != 0 && exitCode != 2) {
            // --show-log=error opens the log scrolled to the end, where the failure was recorded.
            if (app.baseFlags.showLog == "error") displayLastLogFile(true)
            // For example, cliName "my-tool" gives the variable MY_TOOL_ENABLE_CRASH_REPORT.
            val enabledFlag = app.applicationMetadata.cliName.uppercase()
                .replace("-", "_") + "_ENABLE_CRASH_REPORT"

            // toBoolean on a null value gives false, so a "Dev" build offers no report unless the
            // variable is set to "true".
            if (app.applicationMetadata.version == "Dev" && !getenv(enabledFlag).toBoolean()) {
                // Dev builds only offer crash reporting when the flag variable is set.
            } else if (app.applicationMetadata.crashReportURL != null) {
                try {
                    // The reply is trimmed, stripped of surrounding single quotes and lowercased,
                    // so "'Y'" counts as "y"; a null reply counts as no.
                    val reply = PrintUtils.prompt("To submit a crash report, please type 'y' and press enter.")
                        ?.trim()?.removeSurrounding("'")?.lowercase()
                    if (reply == "y") {
                        sendCrashReport()
                    } else {
                        println("Crash report not sent. You can use --show-log=report to submit it later.")
                    }
                } catch (e: NoTerminalException) {
                    println("To submit a crash report, use --show-log=report.")
                }
            } else {
                println("\nPlease $bugReportMessage")
            }
        }

        exitProcess(exitCode)
    }

    /**
     * Sends the whole log.latest.txt as a plain-text POST body and blocks until the response
     * arrives. Network and file errors propagate to the caller, and any status other than 200
     * counts as failure.
     */
    private fun sendCrashReport() {
        val crashReportURL = app.applicationMetadata.crashReportURL
        if (crashReportURL == null) {
            println("Please $bugReportMessage")
            return
        }
        val logFile = app.pathToLogging.resolve("log.latest.txt")
        val client = HttpClient.newHttpClient()
        val req = HttpRequest.newBuilder(crashReportURL).apply {
            header("Content-Type", "text/plain; charset=UTF-8")
            POST(HttpRequest.BodyPublishers.ofFile(logFile))
        }
        println("Sending crash report...")

        val response = client.send(req.build(), HttpResponse.BodyHandlers.ofString())

        if (response.statusCode() != 200) {
            // print is used when a terminal is available; toString supplies the plain-text form of
            // the same message.
            System.err.println(object : PrettyPrintable {
                override fun print(terminal: Terminal, stream: PrintStream) {
                    stream.println(Notice.Error("Failure sending crash report: HTTP code ${response.statusCode()}"))
                    stream.println("This can happen sometimes. Please try again in a few minutes using --show-log=report.")
                    stream.print("\nAlternatively, you can $bugReportMessage")
                }

                override fun toString(): String =
                    "\n                        ** Failure sending crash report: HTTP code ${response.statusCode()} **\n                        This can happen sometimes. Please try again in a few minutes using --show-log=report.\n                        \n                        Alternatively, you can $bugReportMessage                    \n                        ".trimIndent()
            })
        } else {
            println("Crash report sent successfully.")
        }
    }

    /**
     * tinylog's rolling writer replaces {count} with a file number. logStartupMessage swaps it for
     * "latest" when it shows the path.
     */
    private fun getLogFile(): Path = app.pathToLogging.resolve("log.{count}.txt")

    private fun setupTinyLog() {
        // Backslashes are doubled because Properties.load treats a backslash as an escape, which
        // would otherwise remove the separators from Windows paths.
        val logPath = getLogFile().toString().replace("\\", "\\\\")
        val latestLogPath = app.pathToLogging
            .resolve("log.latest.txt").toString().replace("\\", "\\\\")

        // The LOGGING environment variable sets the file writer's level; it defaults to debug.
        val minTinyLogLevel = getenv("LOGGING") ?: "debug"

        // The startup policy starts a new file on each run. The prefix group (level code, thread
        // id padded to 4, uptime, scope, then file:line, or the class name when some stack frame
        // lacks a file name) is padded to 48 characters and followed by a pipe and two spaces.
        // colorLogFileAndWriteTo depends on this layout.
        val defaultConfig = """
            # Normal logging to a file, viewable with --show-log. 20 logs are kept and old logs are deleted.
            writer1 = rolling file
            writer1.level = $minTinyLogLevel
            writer1.format = {L{level-code} {T{thread-id}|min-size=4} {uptime: HH:mm:ss.SS} [{context: scope-name}] ${
                if (Throwable().stackTrace.all { it.fileName != null })
                    "{file}:{line}"
                else
                    "{class-name}"
            }|min-size=48}{pipe}  {message|indent=2}  
            writer1.file = $logPath
            writer1.latest = $latestLogPath
            writer1.policies = startup
            writer1.locale = en_US
            writer1.charset = UTF-8
            writer1.backups = 20

            # We'll handle shutdown ourselves thanks.
            autoshutdown = false
            
            # Cleaner error messages.
            exception = strip: jdk.internal
        """

        // The count of --verbose flags adds a console writer: one gives info, two give debug,
        // three or more give trace, and none adds no console writer.
        val configFromVerbosityFlags = when (app.baseFlags.verbosity.size) {
            0 -> ""
            1 -> "info"
            2 -> "debug"
            else -> "trace"
        }.let { tinyLogLevel ->
            if (tinyLogLevel.isEmpty()) ""
            else """
            # Enabled by the --verbose flag.
            writer2 = colored console
            writer2.level = $tinyLogLevel
            """
        }

        // Merge every tinylog.properties found through the app's class loader.
        val configFromThirdPartyLogFiles = Collections.list(
            app.javaClass.classLoader.getResources("tinylog.properties")
        ).joinToString("\n\n") { resource ->
            "# From $resource:" + '\n' + resource.openStream().bufferedReader().use { it.readText() }
        }

        val overrideConfig =
            if (tinyLogOverrideFile.exists()) tinyLogOverrideFile.readText()
            else ""

        // Sources are joined as defaults, verbosity, class-path files, then the override file.
        // Properties.load keeps the last value for a repeated key, so later sources win.
        val allConfigs = (defaultConfig + configFromVerbosityFlags + configFromThirdPartyLogFiles + overrideConfig)
            .trimIndent()

        val props = Properties()
        props.load(allConfigs.reader())

        try {
            // Properties is a Map of Any to Any, so the cast to a String map is unchecked.
            @Suppress("UNCHECKED_CAST")
            Configuration.replace(props as MutableMap<String, String>)
        } catch (e: UnsupportedOperationException) {
            // error throws IllegalStateException, which execute's catch passes to
            // ExceptionHandler.
            error("You accessed the logging system from the constructor of your application class. This prevents logging from being properly configured.")
        }
        loggingInitialized = true
    }

    /**
     * The separator ends in the same margin marker and indent as the template, so trimMargin lines
     * up each later list item under the first one.
     */
    private fun indent(list: List<String>) = list.joinToString("\n|                     ")

    private fun logStartupMessage(parseResult: ParseResult) {
        // The lambda form builds this text only when debug logging is enabled.
        Logger.debug {
            """
                |${metadata.displayName} ${metadata.version} starting up. Time is ${
                    ZonedDateTime.now(ZoneId.systemDefault()).let {
                        it.format(DateTimeFormatter.RFC_1123_DATE_TIME)
                    }
                }
                |• Command line:      ${indent(parseResult.expandedArgs())} 
                |• Working directory: ${Path.of(".").toAbsolutePath().normalize()}
                |• JVM arguments:     ${indent(ManagementFactory.getRuntimeMXBean().inputArguments)}
                |• JVM info:          ${System.getProperty("java.vm.vendor")} ${
                    System.getProperty("java.version")
                } (${
                    System.getProperty("java.vendor.version")
                })
                |• Running on:        ${System.getProperty("os.name")} ${
                    System.getProperty("os.version")
                } ${
                    System.getProperty("os.arch")
                }
                |• Config path:       ${app.pathToConfiguration}
                |• Cache path:        ${runCatching { app.pathToCache }.map { it.toString() }.getOrElse { "<unused>" }}
                |• Logging to:        ${getLogFile().toString().replace("{count}", "latest")}
                |You may specify TinyLog logging configuration in $tinyLogOverrideFile (see https://tinylog.org/v2/configuration/).
                |
            """.trimMargin()
        }
    }

    /**
     * Removes every --show-log argument except the last one, whether written bare or with
     * "=value". For example, [--show-log=error, x, --show-log=report] becomes [x,
     * --show-log=report]. The input array is returned unchanged when there is none.
     */
    fun previewArgs(args: Array<String>): Array<String> {
        val lastShowLogIndex = args.indexOfLast { it.isShowLogArg() }
        if (lastShowLogIndex < 0) return args
        return args
            .filterIndexed { index, arg -> !arg.isShowLogArg() || index == lastShowLogIndex }
            .toTypedArray()
    }

    private fun String.isShowLogArg() = this == "--show-log" || this.startsWith("--show-log=")

    private fun getEulaStream() =
        app.javaClass.getResourceAsStream("/$EULA_FILE_NAME")

    /**
     * Opens the EULA resource only to test that it exists, then closes it at once.
     */
    val hasEULA: Boolean
        get() = getEulaStream().also { it?.close() } != null

    /**
     * Checks run in this order: a cached agreement, the environment variable, the
     * --agree-to-license flag, and finally the interactive prompt. Each check returns early when
     * its version is at least the one in the EULA's first line; "Version 3" matches because that
     * line is lowercased. A cache file that is not an integer throws.
     */
    private fun maybeShowEULA(parseResult: ParseResult) {
        val eulaStream = getEulaStream() ?: return
        val firstLine = eulaStream.bufferedReader().use { it.lineSequence().first() }.lowercase()
        val pattern = Regex("version ([0-9]+)")
        val requiredVersion = pattern.find(firstLine)?.groupValues?.get(1)?.toInt()
            ?: error("Could not locate 'version X' string in first line of EULA.md, where X must be an integer")

        var announcement: String? = null

        maybeCreateCacheDirectory()
        val cachedAgreement = app.pathToCache.resolve("license-agreement")

        if (cachedAgreement.isReadable()) {
            // For example, a cache holding 2 and an EULA at version 3 lead to the agreement being
            // shown with an "updated" announcement.
            val agreedVersion = cachedAgreement.readText().toInt()
            if (agreedVersion >= requiredVersion) return
            announcement = "Please review this updated license agreement."
        }

        val agreeToLicensePropertyName = app.applicationMetadata.cliName.uppercase()
            .replace("-", "_") + "_AGREE_TO_LICENSE"

        // A value that is not numeric is ignored, as if the variable were unset.
        val envAgreedTo = getenv(agreeToLicensePropertyName)?.toIntOrNull()
        if (envAgreedTo != null) {
            if (envAgreedTo >= requiredVersion) {
                Logger.info("Automatically agreeing to license agreement via the $agreeToLicensePropertyName environment variable ($envAgreedTo >= $requiredVersion)")
                cachedAgreement.writeText(envAgreedTo.toString())
                return
            }
            announcement =
                "The `$agreeToLicensePropertyName=$envAgreedTo` environment variable is agreeing to a previous version." +
                        "\nPlease review this updated license agreement."
        }

        if (parseResult.hasMatchedOption("--agree-to-license")) {
            // The matched option is expected to carry an Int value; the !! assumes one is present.
            val passedAgreement = parseResult.matchedOption("--agree-to-license").getValue<Int>()!!
            if (passedAgreement >= requiredVersion) {
                Logger.info("Automatically agreeing to license agreement version $requiredVersion via flag ($passedAgreement >= $requiredVersion)")
                cachedAgreement.writeText(passedAgreement.toString())
                return
            }
            announcement =
                "The --agree-to-license=$passedAgreement flag is agreeing to a previous version. Please review this updated license agreement."
        }

        Logger.info("Showing license agreement.")
        // Opens the resource again, because the first stream was closed after its first line was
        // read.
        val eulaText = getEulaStream()!!.bufferedReader().use { it.readText() }

        println(object : PrettyPrintable {
            override fun print(terminal: Terminal, stream: PrintStream) {
                // On a capable terminal the agreement is rendered as Markdown in a pager;
                // otherwise the plain text from toString is printed.
                if (PrintUtils.getFancy(terminal)) {
                    pager(title = "LEGAL") {
                        if (announcement != null) {
                            it.write(terminal.render(Markdown("**$announcement**\n")))
                        }
                        it.write("After reviewing the agreement press 'q' to exit the pager.\n")
                        it.write("\n")
                        it.write(terminal.render(Markdown(eulaText)))
                    }
                } else {
                    stream.print(toString())
                }
            }

            override fun toString(): String = buildString {
                if (announcement != null) {
                    appendLine(announcement)
                    appendLine()
                    appendLine()
                }
                appendLine(eulaText)
                appendLine()
                appendLine("--------")
            }
        })

        // A null reply from the prompt is not "agree", so it leads to the same UserError.
        val reply = try {
            PrintUtils.prompt("To indicate agreement, please type 'agree' and press enter, or anything else to disagree and quit.")
        } catch (e: NoTerminalException) {
            println("No supported terminal is available with which to interactively obtain agreement.")
            println("Use the --agree-to-license=$requiredVersion flag or set $agreeToLicensePropertyName=$requiredVersion to indicate agreement non-interactively after reviewing the above agreement.")
            if (CurrentOperatingSystem.isRunningOnWindows()) {
                println()
                println("Tip: use Windows Terminal to benefit from full functionality: https://docs.microsoft.com/en-us/windows/terminal/")
            }
            // Ends the process at once with code 2 and stores no agreement.
            exitProcess(2)
        }?.trim()?.removeSurrounding("'")?.lowercase()

        if (reply != "agree") {
            throw UserError("You must agree to the license before using this software.")
        }

        println()
        println(Notice.Info("Nice. You can use the --agree-to-license=$requiredVersion flag or set $agreeToLicensePropertyName=$requiredVersion to bypass this prompt in future."))
        println()

        // Stores the required version, so later runs return at the cache check until the EULA's
        // version rises.
        cachedAgreement.writeText(requiredVersion.toString())
    }

    private fun maybeDisplayThirdPartyLegalNotices() {
        // When the notices file is missing, only a message is printed and startup continues;
        // otherwise the process exits with 0 after printing.
        if (!app.baseFlags.showLegal) return
        val noticePath = app.pathToAppFiles.resolve("legal").resolve("NOTICES")
        if (Files.notExists(noticePath)) {
            println("There are no obligatory legal notices for this app.")
            return
        }

        println(object : PrettyPrintable {
            override fun print(terminal: Terminal, stream: PrintStream) {
                if (PrintUtils.getFancy(terminal)) {
                    pager("NOTICES", forceColors = true) { pager ->
                        noticePath.bufferedReader().use {
                            it.copyTo(pager)
                        }
                    }
                } else {
                    noticePath.bufferedReader().use {
                        it.lineSequence().forEach {
                            stream.println(it)
                        }
                    }
                }
            }

            override fun toString(): String = noticePath.readText()
        })

        exitProcess(0)
    }

    /**
     * startAtEnd is true when finish shows the log after a failure, and false for --show-log.
     */
    private fun displayLastLogFile(startAtEnd: Boolean) {
        val logFile = app.pathToLogging.resolve("log.latest.txt")
        if (!logFile.exists()) {
            println(Notice.Info("There is no log yet: nothing has run."))
            return
        }

        println(object : PrettyPrintable {
            override fun print(terminal: Terminal, stream: PrintStream) {
                if (PrintUtils.getFancy(terminal)) {
                    pager(title = "Log", fromEnd = startAtEnd, clearOnExit = false) { fancyOutput ->
                        colorLogFileAndWriteTo(logFile, terminal, fancyOutput)
                    }
                } else {
                    logFile.bufferedReader().use {
                        it.lineSequence().forEach {
                            stream.println(it)
                        }
                    }
                }
            }

            override fun toString(): String = logFile.readText()
        })
    }

    /**
     * Style, label width and stripes are kept across lines, so indented continuation lines reuse
     * the styling of the entry they belong to, with a blank label of the same width.
     */
    internal fun colorLogFileAndWriteTo(logFile: Path, t: Terminal, output: BufferedWriter) {
        var labelWidth = 0
        var labelAndMessageStyle: TextStyle? = null
        var labelForegroundColor: TextColors? = null
        var messageStyle: TextStyle? = null
        var stripes = "  "

        // Refreshes the width so the banner's padding fills the whole terminal row; a message
        // wider than the terminal gets no padding.
        t.info.updateTerminalSize()
        val message = "\uD83D\uDCA1 Type -S<return> to toggle wrapping. / to search. Arrow keys to move. Stripes indicate threads/source files."
        output.append(
            TextColors.brightWhite.on(TextColors.blue)(
                message + " ".repeat(maxOf(0, t.info.width - message.length))
            )
        )
        output.appendLine()
        FileChannel.open(logFile).use { channel ->
            Channels.newInputStream(channel).bufferedReader().lineSequence().forEach line@{ line ->
                val sep = line.indexOf('|')
                // Entry lines start with 'L' and contain the pipe added by the format. Any other
                // line is a continuation or the exit-code line.
                if (!line.startsWith('L') || sep == -1) {
                    // Continuation of a multi-line entry, or the exit code marker.
                    if (line.startsWith("Exited with code ")) {

                        output.appendLine(line)
                    } else {
                        val label = " ".repeat(labelWidth)
                        val styledLabel = labelForegroundColor!!.on(labelAndMessageStyle!!)(label)
                        // drop(2) removes the two-space indent that the message's indent=2 setting
                        // adds to continuation lines.
                        output.appendLine(t.render(styledLabel + stripes + " " + messageStyle!!(line.drop(2))))
                    }
                    output.flush()
                    return@line
                }
                // Entry lines start with "L<level> T<thread-id>", followed by the label up to the '|' separator.
                val labelAndLoggerPartWithoutTrace = line.substring(8, sep - 1)
                val fileName = labelAndLoggerPartWithoutTrace
                    .substringAfter(" ")
                    .split(':')
                    .firstOrNull()
                var label = labelAndLoggerPartWithoutTrace.substringBefore(" ")

                // Stays -1 when the line has no thread column, so every such line gets the same
                // first stripe colour.
                var threadPart = -1

                // tinylog level codes run from 1 for error through 5 for trace. For example, "L2
                // ..." is a warning, which gets a bright yellow label with black text and a bold
                // message.
                val level = line[1].digitToInt()

                if (line[3] == 'T') {
                    // it's a thread ID
                    threadPart = line.substring(4, 8).trim().toInt()
                    label += (" T$threadPart").padEnd(5)
                }

                // The message starts after the pipe and its two trailing spaces.
                val message = line.substring(sep + 3)

                stripes = if (fileName != null) {
                    stripe(level, threadPart) + stripe(level, fileName)
                } else {
                    "  "
                }

                labelWidth = label.length

                // Errors get a red background, warnings bright yellow, and all other levels dark
                // grey.
                labelAndMessageStyle = when (level) {
                    1 -> TextColors.red
                    2 -> TextColors.brightYellow
                    else -> TextColors.gray(0.2)
                }

                labelForegroundColor = when (level) {
                    2 -> TextColors.black
                    4, 5 -> TextColors.white
                    else -> TextColors.brightWhite
                }

                // Debug text is plain, trace is dim, and all other levels are bold.
                messageStyle = when (level) {
                    4 -> TextStyle()
                    5 -> TextStyle(dim = true)
                    else -> TextStyle(bold = true)
                }
                val styledLabel = labelForegroundColor!!.on(labelAndMessageStyle!!)(label)
                output.appendLine(t.render(styledLabel + stripes + " " + messageStyle!!(message)))

                output.flush()
            }
        }
    }

    /**
     * The hash of the key picks the colour, so the same thread or file always gets the same stripe
     * colour. The cell shows "!" only for level 1 (error) entries.
     */
    private fun stripe(logLevel: Int, colorKey: Any?): String {
        val (h, s, l) = hashToHSLColor(colorKey)
        return TextColors.white.on(TextColors.hsl(h.toInt(), s.toFloat(), l.toFloat()))(
            if (logLevel < 2) "!" else " "
        )
    }

    /**
     * The provider is shut down first so that all log entries are flushed before the exit-code
     * line is appended; the viewer prints that line unstyled.
     */
    private fun shutdownLogging(exitCode: Int) {
        if (loggingShutdownAlready.getAndSet(true)) return

        // Dividing by 1024 squared converts bytes to MiB.
        Logger.debug {
            "Exiting. Current heap is ${Runtime.getRuntime().totalMemory() / Math.pow(1024.0, 2.0)} MiB. Max: ${Runtime.getRuntime().maxMemory() / Math.pow(1024.0, 2.0)} MiB"
        }

        ProviderRegistry.getLoggingProvider().shutdown()

        // Record the exit code at the end of the log (log.latest.txt links to the current file).
        val latestLog = app.pathToLogging.resolve("log.latest.txt")
        if (latestLog.exists()) {
            latestLog.outputStream(StandardOpenOption.APPEND).writer().use {
                it.appendLine("Exited with code $exitCode")
            }
        }
    }

    companion object {
        /**
         * Looked up at the root of the class path through the application class.
         */
        private const val EULA_FILE_NAME = "EULA.md"
    }
}
