package hydraulic.app.impl

import hydraulic.app.Application
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import hydraulic.utils.os.OperatingSystemPaths
import java.lang.reflect.Method
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import picocli.CommandLine

/** Starts programs: parses the command line, runs the command through the framework and exits. */
object AppFrameworkRuntime {
    /**
     * Set when the object loads and reset by run, so the time counts from main.
     */
    private var mainReachedAt = System.nanoTime()

    fun secondsSinceMainWasReached(): Double = (System.nanoTime() - mainReachedAt) / 1e9

    /**
     * The metadata given by the [Application.Generate] annotation on [appClass] or a superclass.
     * The version comes from the jar's manifest; classes not loaded from a versioned jar are "Dev".
     */
    @JvmStatic
    fun metadataFor(appClass: Class<*>): Application.Metadata {
        // Walks up the superclasses. firstNotNullOf throws if no class in the chain has Generate.
        val (cls, gen) = generateSequence(appClass) { it.superclass }
            .firstNotNullOf { c -> c.getAnnotation(Application.Generate::class.java)?.let { c to it } }
        // displayName falls back to the annotated class's name, but the version is read from
        // appClass's own package.
        return Application.Metadata(
            displayName = gen.displayName.ifEmpty { cls.simpleName.toCasingStyle(CasingStyle.NATURAL_TITLE_CASE) },
            vendor = gen.vendor,
            version = appClass.`package`?.implementationVersion ?: "Dev",
            cliName = gen.cliName,
            description = gen.description.toList(),
            stdOutIsForHumans = gen.stdOutIsForHumans,
            bugSubmissionURL = gen.bugSubmissionURL.ifEmpty { null }?.let(::URI),
            crashReportURL = gen.crashReportURL.ifEmpty { null }?.let(::URI),
        )
    }

    /** The picocli command line for [app], with the framework's options and settings. */
    @JvmStatic
    fun commandLine(app: Application, metadata: Application.Metadata, flags: AppFlags = AppFlags()): CommandLine {
        val cmd = CommandLine(app)
        // Every command gets the framework's options, and they are parsed into this same flags
        // object.
        cmd.addMixin("appFlags", flags)
        cmd.commandSpec.name(metadata.cliName)
        cmd.commandSpec.version("${metadata.displayName} ${metadata.version}")
        cmd.commandSpec.usageMessage().description(*metadata.description.toTypedArray())
        // Commands written as methods can't take the help options once built (picocli then passes
        // the method wrong arguments): `help <command>` shows their usage instead.
        fun addHelp(c: CommandLine) {
            // The recursion also reaches nested subcommands. Commands already showing the standard
            // help options are left alone.
            if (c.commandSpec.userObject() !is Method && !c.commandSpec.mixinStandardHelpOptions()) c.commandSpec.mixinStandardHelpOptions(true)
            c.subcommands.values.forEach(::addHelp)
        }
        addHelp(cmd)
        // Added after addHelp, so the help command gets no standard help options mixed in.
        cmd.addSubcommand(CommandLine.HelpCommand())
        cmd.isCaseInsensitiveEnumValuesAllowed = true
        // Parse errors are collected, so that --show-log works without the command's arguments.
        cmd.commandSpec.parser().collectErrors(true)
        return cmd
    }

    /** Runs [app] with [args] and exits the process with the command's exit code. */
    @JvmStatic
    fun run(app: Application, metadata: Application.Metadata, args: Array<String>): Nothing {
        // Restarts the clock at the actual entry point.
        mainReachedAt = System.nanoTime()
        val flags = AppFlags()
        // The same flags go to RunningApp and the command line, so the framework sees the parsed
        // values.
        val instance = AppFrameworkInstance(RunningApp(app, metadata, flags), metadata)
        val cmd = commandLine(app, metadata, flags)
        // The instance wraps running the command, and ExceptionHandler maps failures to exit
        // codes.
        cmd.executionStrategy = instance
        cmd.executionExceptionHandler = ExceptionHandler(instance)
        // previewArgs rewrites the arguments first; for example, only the last --show-log is kept.
        instance.finish(cmd.execute(*instance.previewArgs(args)))
        // Reached only if finish returns. Throwing keeps run's Nothing return type.
        error("unreachable")
    }

    private class RunningApp(
        private val app: Application,
        override val applicationMetadata: Application.Metadata,
        override val baseFlags: AppFlags
    ) : InternalAccess {
        private val vendor = applicationMetadata.vendor
        private val name = applicationMetadata.cliName

        /**
         * Lazy, so the directory is resolved once and created only when logging first needs it.
         * The other three are not created here.
         */
        override val pathToLogging: Path by lazy { OperatingSystemPaths.logsDir(vendor, name).also { Files.createDirectories(it) } }
        override val pathToCache: Path by lazy { OperatingSystemPaths.cacheDir(vendor, name) }
        override val pathToPersistentData: Path by lazy { OperatingSystemPaths.dataDir(vendor, name) }
        override val pathToConfiguration: Path by lazy { OperatingSystemPaths.configDir(vendor, name) }
        /**
         * Read on every access. Falls back to the working directory when app.dir is unset.
         */
        override val pathToAppFiles: Path get() = Path.of(System.getProperty("app.dir") ?: ".")

        override fun init() = app.init()
        override fun close() = app.close()
    }
}
