/*
 * Tests the framework end to end by running TestAppApplication in a separate JVM, with a temporary
 * home directory. It also tests parts of AppFrameworkInstance, ExceptionHandler and the log
 * renderers in-process. The run helper passes its arguments to runProgram, and log reads the
 * latest log under that home. The process tests check exit codes 0, 1 and 2 together with the
 * output and log, the --show-log option, and the license agreement, both by argument and on a
 * terminal. The in-process tests build AppFrameworkInstance over a proxy that answers only
 * getPathToLogging.
 */
package hydraulic.app.impl

import com.github.ajalt.mordant.rendering.AnsiLevel
import com.github.ajalt.mordant.terminal.Terminal
import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.error.UserError
import java.io.BufferedWriter
import java.io.IOException
import java.io.StringWriter
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.tinylog.Level

class AppFrameworkTest {
    @TempDir
    lateinit var home: Path

    private fun run(vararg args: String, extraClasspath: Path? = null, env: Map<String, String> = emptyMap(), terminalInput: String? = null) =
        runProgram(TestAppApplication::class.java.name, home, *args, extraClasspath = extraClasspath, env = env, terminalInput = terminalInput)

    /**
     * runProgram removes the XDG_ variables, so the log is expected under home's .local/state, in
     * a folder named after the program's CLI name.
     */
    private val log get() = home.resolve(".local/state/test-app/log.latest.txt")

    @Test
    fun `a run logs its start and exit code, and failures exit with 2 or 1`() {
        run("ok").let {
            assertEquals(0, it.exitCode, it.toString())
            assertEquals("hello", it.out.trim())
        }
        // The version is Dev because the test classes are not loaded from a versioned jar.
        assertTrue(log.readText().contains("Test App Dev starting up"))
        assertTrue(log.readText().trim().endsWith("Exited with code 0"))

        run("user-error").let {
            assertEquals(2, it.exitCode, it.toString())
            // A UserError exits with 2 and prints only its message to stderr.
            assertEquals("** The input is bad. **", it.err.trim())
        }
        // A development build only points at the bug report when asked to.
        run("crash", env = mapOf("TEST_APP_ENABLE_CRASH_REPORT" to "true")).let {
            assertEquals(1, it.exitCode, it.toString())
            assertTrue(it.err.contains("Internal error") && it.err.contains("boom"), it.toString())
            assertTrue(it.out.contains("submit a bug report with the log file below:\n$log"), it.toString())
        }
        // An unknown subcommand is a parse error and also exits with 2.
        run("no-such-command").let { assertEquals(2, it.exitCode, it.toString()) }
    }

    @Test
    fun `show-log prints the last log even without the command's required arguments`() {
        // Before any run, --show-log succeeds and reports that there is no log yet.
        run("--show-log").let { assertEquals(0, it.exitCode, it.toString()); assertTrue("There is no log yet" in it.out, it.toString()) }
        run("crash")
        // needs-arg is given without its required argument. Parse errors are collected, so
        // --show-log still prints the earlier crash's log.
        val shown = run("--show-log", "needs-arg")
        assertEquals(0, shown.exitCode, shown.toString())
        assertTrue(shown.out.contains("IllegalStateException: boom") && shown.out.trim().endsWith("Exited with code 1"), shown.toString())
    }

    @Test
    fun `the license agreement must be accepted before the command runs`() {
        val eula = home.resolve("eula").createDirectories()
        eula.resolve("EULA.md").writeText("# License, version 3\n\nBe nice.\n")
        run("ok", extraClasspath = eula).let {
            assertEquals(2, it.exitCode, it.toString())
            assertTrue(it.out.contains("Be nice.") && it.out.contains("--agree-to-license=3"), it.toString())
        }
        // Agreeing to version 2, when the heading of EULA.md says version 3, is still refused with
        // exit code 2.
        assertEquals(2, run("--agree-to-license=2", "ok", extraClasspath = eula).exitCode)
        assertEquals("hello", run("--agree-to-license=3", "ok", extraClasspath = eula).out.trim())
        // The agreement is remembered.
        assertEquals("hello", run("ok", extraClasspath = eula).out.trim())

        // On a terminal the agreement is rendered from Markdown in the pager, whose help is opened and left with 'h' and 'q',
        // quit with 'q', and agreed to at the prompt.
        eula.resolve("EULA.md").writeText("# License, version 4\n\nBe **kind**.\n")
        // TERM is set inside script's pseudo-terminal, so the agreement is shown in less, and
        // less's help text appears in the captured output.
        run("ok", extraClasspath = eula, env = mapOf("TERM" to "xterm-256color"), terminalInput = "hqqagree\n").let {
            assertEquals(0, it.exitCode, it.toString())
            assertTrue("License, version 4" in it.out && "SUMMARY OF LESS COMMANDS" in it.out && it.out.trim().endsWith("hello"), it.toString())
        }
    }

    @Test
    fun `exit codes follow the kind of error`() {
        // User errors and I/O failures, missing files included, exit with 2. Other exceptions exit
        // with 1.
        assertEquals(2, ExceptionHandler.exitCode(UserError("x")))
        assertEquals(2, ExceptionHandler.exitCode(NoSuchFileException("x")))
        assertEquals(2, ExceptionHandler.exitCode(IOException("x")))
        assertEquals(1, ExceptionHandler.exitCode(IllegalStateException("x")))
    }

    @Test
    fun `a missing file's report and a log line of an exception without frames keep all they say`() {
        home.resolve("conveyor.conf").writeText("")
        // conveyr.conf is a misspelling of the file written just above. The report must list the
        // directory and suggest the close match.
        val report = RenderableException(ExtendedNoSuchFileException(home.resolve("conveyr.conf"), null)).toString()
        assertTrue("Contents of" in report && "  conveyor.conf" in report && "Did you mean **conveyor.conf**?" in report, report)

        // With no stack frames, the log line must still keep the exception's class and message.
        val frameless = IllegalStateException("boom").apply { stackTrace = emptyArray() }
        val line = ColoredConsoleWriter.PaddedMessage(frameless, Level.ERROR, null, null).toString()
        assertEquals("** ❯ boom" + System.lineSeparator() + "java.lang.IllegalStateException: boom", line)
    }

    @Test
    fun `only the last show-log argument is kept`() {
        // Every member is delegated to the proxy, so only pathToLogging can be used.
        val instance = AppFrameworkInstance(object : InternalAccess by unusedAccess {}, AppFrameworkRuntime.metadataFor(TestApp::class.java))
        // An earlier --show-log is dropped and the last one is kept. A value given as the next
        // argument stays attached to its option.
        assertArrayEquals(arrayOf("run", "--show-log=report"), instance.previewArgs(arrayOf("--show-log=error", "run", "--show-log=report")))
        assertArrayEquals(arrayOf("--show-log", "error", "run"), instance.previewArgs(arrayOf("--show-log", "error", "run")))
        assertArrayEquals(arrayOf("run"), instance.previewArgs(arrayOf("run")))
    }

    @Test
    fun `continuation lines of a log entry keep its label width and drop the indent`() {
        val logFile = home.resolve("log.txt")
        // One entry: level, thread, time, tags, the source padded up to the '|' separator, then
        // the message. The second line is a continuation, indented by two spaces.
        logFile.writeText("L2 T1   00:00:01.00 [] Foo.kt:10                                      |  first line\n  second line\n")
        val out = StringWriter()
        val instance = AppFrameworkInstance(object : InternalAccess by unusedAccess {}, AppFrameworkRuntime.metadataFor(TestApp::class.java))
        BufferedWriter(out).use { instance.colorLogFileAndWriteTo(logFile, Terminal(AnsiLevel.NONE, width = 100), it) }
        val lines = out.toString().lines()
        // The time and thread form a label padded to 19 columns. The continuation line repeats
        // that width as spaces in place of its own two-space indent.
        assertEquals("00:00:01.00 T1     first line", lines[1])
        assertEquals(" ".repeat(19) + "second line", lines[2])
    }

    /**
     * A dynamic proxy for InternalAccess. getPathToLogging returns home, and any other call throws
     * with the method's name, which shows if a test touches an unexpected member.
     */
    private val unusedAccess: InternalAccess get() = java.lang.reflect.Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(InternalAccess::class.java)
    ) { _, m, _ -> if (m.name == "getPathToLogging") home else throw UnsupportedOperationException(m.name) } as InternalAccess
}
