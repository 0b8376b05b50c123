package hydraulic.conveyor.jvm

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.conveyor.app.findTokenSliceInBuffer
import hydraulic.utils.error.UserError
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readBytes
import kotlin.io.path.writeBytes

/** A program of a JVM app: the class whose main method it runs, and its launcher's name if not the default one. */
data class JVMEntryPoint(val mainClass: String?, val exeName: String?)

/** A native launcher called [launcherName] that starts the app's runtime on [machine] and runs [launcher]. */
data class JVMLauncher(val launcherName: String, val machine: Machine, val launcher: JVMEntryPoint) {
    /** The launcher's file name: [launcherName], plus `.exe` on Windows. */
    val fileName: String get() = launcherName + if (machine.os == OperatingSystems.Windows) ".exe" else ""

    /**
     * Writes the launcher into [binDir]: a copy of the machine's [nativeLauncher] with its launch
     * settings burned in after [SETTINGS_TOKEN], one per line: [runtimeDir], the main class, then
     * each of [jvmOptions]. In them `<bin>` stands for the launcher's directory wherever the app is
     * installed. Returns the launcher's path.
     */
    fun writeTo(binDir: Path, runtimeDir: String, jvmOptions: List<String>): Path {
        // The main class is only required when the launcher is written.
        val mainClass = launcher.mainClass ?: throw UserError("The program $launcherName has no main class. Set its main-class key.")
        // The token goes first, so the block keeps its marker. The size is in UTF-8 bytes, so a
        // non-ASCII option takes more than one byte per character.
        val text = (listOf(SETTINGS_TOKEN, runtimeDir, mainClass) + jvmOptions).joinToString("\n").toByteArray()
        // The settings end with a NUL byte, so they must leave at least one byte of the space free.
        if (text.size >= SETTINGS_SPACE)
            throw UserError("The launch settings of $launcherName take ${text.size} bytes, more than the launcher has room for ($SETTINGS_SPACE).")
        // Edited in memory; the native launcher file itself is never changed.
        val bytes = nativeLauncher(machine).readBytes()
        val slice = findTokenSliceInBuffer(ByteBuffer.wrap(bytes), SETTINGS_TOKEN, SETTINGS_SPACE)
        slice.put(text)
        // Fills the rest with NUL bytes. This ends the settings and leaves nothing of the block's
        // former content after them.
        while (slice.hasRemaining()) slice.put(0)
        val destination = binDir.createDirectories().resolve(fileName)
        destination.writeBytes(bytes)
        // Filesystems without POSIX attributes, such as those on Windows, skip the permission
        // step.
        if ("posix" in destination.fileSystem.supportedFileAttributeViews())
            Files.setPosixFilePermissions(destination, PosixFilePermissions.fromString("rwxr-xr-x"))
        return destination
    }

    companion object {
        /** Marks the start of the block in a native launcher that holds its launch settings. */
        const val SETTINGS_TOKEN = "JVM_LAUNCHER_SETTINGS 7d1c0a3e-3f4b-4d2a-9a61-5c0b8e2f4a10"

        /** The size of that block, token included. */
        const val SETTINGS_SPACE = 16384

        /** The native launcher for [machine] in the distribution: `launchers/<os>/<cpu>/launcher` (`launcher.exe` on Windows) under `app.dir`. */
        fun nativeLauncher(machine: Machine): Path {
            val name = if (machine.os == OperatingSystems.Windows) "launcher.exe" else "launcher"
            // E.g. `<app.dir>/launchers/<os>/<cpu>/launcher`.
            val path = Path.of(System.getProperty("app.dir"), "launchers", machine.os.identifier, machine.cpu.identifier, name)
            if (!path.exists()) throw UserError("There is no native launcher for $machine at $path.")
            return path
        }
    }
}
