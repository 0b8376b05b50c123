package hydraulic.conveyor.tasks.electron

import hydraulic.shell.Shell

import java.nio.file.Path

import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile

/**
 * Moves app/app.asar and app/app.asar.unpacked up one level into baseDirectory. Either is skipped
 * when missing or of the wrong file type.
 */
fun Shell.moveASARStuff(baseDirectory: String) {
    // Only a regular file counts; a directory of that name stays where it is.
    val app = path("$baseDirectory/app/app.asar").takeIf { it.isRegularFile() }
    app?.let { mv(app, baseDirectory) }
    val unpacked = path("$baseDirectory/app/app.asar.unpacked").takeIf { it.isDirectory() }
    unpacked?.let { mv(unpacked, "$baseDirectory/app.asar.unpacked") }
    // if this was the only thing inside app, then remove the dir
    if (ls("$baseDirectory/app").isEmpty())
        rm("$baseDirectory/app")
}

/**
 * Lays out an Electron app in the current directory: the [runtime] (the Electron task's result),
 * with the app's [inputs] in resources/app and the ASAR files then moved up into resources beside
 * the Electron runtime.
 */
fun Shell.layOutElectronApp(runtime: Path, inputs: Path) {
    // Order matters: moveASARStuff reads resources/app, which exists only after the inputs are
    // copied in.
    cp(runtime, ".")
    cp(inputs, mkdir("resources/app"))
    moveASARStuff("resources")
}
