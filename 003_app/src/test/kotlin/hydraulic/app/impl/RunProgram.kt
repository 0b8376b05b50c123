package hydraulic.app.impl

import java.nio.file.Path
import java.util.concurrent.TimeUnit

class ProgramResult(val exitCode: Int, val out: String, val err: String) {
    override fun toString() = "exit $exitCode\n--- out:\n$out\n--- err:\n$err"
}

/**
 * Starts [mainClass] in a new JVM on the test classpath (plus [extraClasspath]), as a user would
 * from a shell in [dir], with [home] as its home directory so that its logs, cache and keyring
 * stay apart from the user's. With [terminalInput] it runs in a terminal of 80x24 (through `script`) that
 * is typed [terminalInput] into; its output then arrives as standard output.
 */
fun runProgram(
    mainClass: String, home: Path, vararg args: String,
    dir: Path = home, extraClasspath: Path? = null, env: Map<String, String> = emptyMap(), terminalInput: String? = null
): ProgramResult {
    // The extra classpath comes first, so its classes are found before those of the same name on
    // the test classpath.
    val classpath = listOfNotNull(extraClasspath?.toString(), System.getProperty("java.class.path")).joinToString(java.io.File.pathSeparator)
    val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
    // Hosts not on this machine are reached through a closed port, so the program can't contact them.
    val noOutsideHosts = listOf("http", "https").flatMap { listOf("-D$it.proxyHost=127.0.0.1", "-D$it.proxyPort=9") }
    val command = listOf(java, "-Duser.home=$home") + noOutsideHosts + listOf("-cp", classpath, mainClass) + args
    val pb = ProcessBuilder(
        if (terminalInput == null) command
        else listOf("script", "-qec", "stty rows 24 cols 80; " + command.joinToString(" ") { "'" + it.replace("'", "'\\''") + "'" }, "/dev/null")
    ).directory(dir.toFile())
    // The XDG base directory variables take precedence over the home directory, so they are
    // dropped to keep the program's files under [home]. The other variables are dropped so the run
    // doesn't depend on the caller's session.
    pb.environment().keys.removeIf { it.startsWith("XDG_") || it == "LOGGING" || it == "DBUS_SESSION_BUS_ADDRESS" }
    // ProcessBuilder.directory doesn't change PWD, so without this the program would see the
    // test's directory.
    pb.environment()["PWD"] = dir.toString()
    pb.environment() += env
    // Standard error goes to a file so that a full error pipe can't block the program while only
    // standard output is read.
    val errFile = home.resolve("stderr-${System.nanoTime()}.txt")
    pb.redirectError(errFile.toFile())
    val process = pb.start()
    // Standard input is always closed, so a program reading it sees end of input instead of
    // waiting.
    process.outputStream.use { if (terminalInput != null) it.write(terminalInput.toByteArray()) }
    // This blocks until the program closes its output, so the two-minute wait below only starts
    // after that.
    val out = process.inputStream.bufferedReader().readText()
    check(process.waitFor(2, TimeUnit.MINUTES)) { "$mainClass did not finish" }
    return ProgramResult(process.exitValue(), out, errFile.toFile().readText())
}
