package hydraulic.config

import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigIncludeContext
import com.typesafe.config.ConfigIncluder
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigOriginFactory
import hydraulic.utils.os.CurrentOperatingSystem

/**
 * Handles command includes, written `include "#!some command"`: the command runs in the shell
 * (`/bin/sh -c`, or `cmd /c` on Windows) and its standard output is parsed as HOCON in place of
 * the include. Every other include goes to the fallback includer.
 */
class ExecIncluder private constructor(
    private val mode: Mode,
    private val fallback: ConfigIncluder?
) : ConfigIncluder {
    constructor(mode: Mode) : this(mode, null)

    /** What a command include does. */
    enum class Mode {
        /** Runs the command and includes its output. */
        EXECUTE,

        /** Runs nothing; the include is an empty object. */
        IGNORE
    }

    /**
     * An includer already holding this exact fallback is returned unchanged; otherwise the new
     * fallback is chained behind any existing one, so the earlier one is still tried first.
     */
    override fun withFallback(fallback: ConfigIncluder): ConfigIncluder = when {
        this.fallback === fallback -> this
        this.fallback != null -> ExecIncluder(mode, this.fallback.withFallback(fallback))
        else -> ExecIncluder(mode, fallback)
    }

    override fun include(context: ConfigIncludeContext, what: String): ConfigObject {
        if (!what.startsWith(PREFIX))
            // Without a fallback, an ordinary include fails with IllegalStateException instead of
            // being dropped quietly.
            return checkNotNull(fallback) { "No includer to fall back to for '$what'" }.include(context, what)
        if (mode == Mode.IGNORE)
            return ConfigFactory.empty().root()
        val command = what.removePrefix(PREFIX)
        val shell = if (CurrentOperatingSystem.isRunningOnWindows()) listOf("cmd", "/c") else listOf("/bin/sh", "-c")
        val process = ProcessBuilder(shell + command).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        // With stdin closed, a command that reads input sees end of file instead of waiting
        // forever.
        process.outputStream.close()
        // Output is read fully before waitFor, and stderr goes straight to this process, so a
        // command that fills a pipe can't block.
        val output = process.inputStream.readAllBytes().toString(Charsets.UTF_8)
        val exitCode = process.waitFor()
        if (exitCode != 0)
            throw ConfigException.IO(ConfigOriginFactory.newSimple(what), "Include command '$command' failed with exit code $exitCode")
        // Parse errors in the output name the command rather than the including file.
        return ConfigFactory.parseString(output, context.parseOptions().setOriginDescription("output of '$command'")).root()
    }

    private companion object {
        const val PREFIX = "#!"
    }
}
