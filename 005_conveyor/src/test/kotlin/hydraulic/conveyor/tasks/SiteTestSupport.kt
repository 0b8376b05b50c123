package hydraulic.conveyor.tasks

import java.nio.file.Path
import kotlin.io.path.absolute
import kotlin.io.path.div
import kotlin.io.path.exists

/** A stand-in server from the repository's stubs/ folder, keeping its files in [dir], on the port it printed. */
class StubServer(script: String, dir: Path, vararg options: String) : AutoCloseable {
    private val process: Process = run {
        // Walks up from the working directory to the first stubs folder holding the script. first
        // throws if no ancestor has one.
        val stubs = generateSequence(Path.of("").absolute()) { it.parent }.map { it / "stubs" }.first { (it / script).exists() }
        // -B keeps Python from writing bytecode files into the stubs folder.
        ProcessBuilder("python3", "-B", (stubs / script).toString(), dir.toString(), *options)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
    }
    /**
     * This blocks until the script's first stdout line, which must be "port N". Output that ends
     * before that line gives the error.
     */
    val port: Int = process.inputStream.bufferedReader().readLine()?.removePrefix("port ")?.toInt() ?: error("$script didn't start")

    override fun close() {
        // waitFor makes close return only once the process has exited.
        process.destroy()
        process.waitFor()
    }
}
