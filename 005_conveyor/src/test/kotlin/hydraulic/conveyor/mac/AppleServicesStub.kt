package hydraulic.conveyor.mac

import java.nio.file.Path

/**
 * The stand-in for Apple's servers (stubs/mac/AppleServices.java), started once for the test JVM on
 * a free loopback port, with [PASSWORD] as the only accepted app-specific password. Starting it points
 * the program's Apple URLs at it.
 */
object AppleServicesStub {
    const val PASSWORD = "test-password"

    /**
     * Lazy, so the server starts once per JVM, on first access. Tests touch url just to make sure
     * it is running before the code under test reads the property.
     */
    val url: String by lazy {
        val source = Path.of(System.getProperty("user.dir")).resolveSibling("stubs").resolve("mac/AppleServices.java")
        // Port 0 lets the server pick a free port. The .java file runs in source-file mode on the
        // test class path.
        val process = ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), source.toString(), "0", PASSWORD)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        // Without this hook the child process would outlive the test JVM.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // The first stdout line announces the address. It is null if the process exits before
        // printing.
        val line = process.inputStream.bufferedReader().readLine() ?: error("The Apple services stand-in did not start.")
        // This property is set as a side effect, so it only takes effect once url has been read.
        line.substringAfter("Listening on ").also { System.setProperty("conveyor.apple-services-url", it) }
    }
}
