/*
 * Builds one machine's package by picking the packaging task for that machine's OS from
 * ConveyorBuild, adding it as a dependency and exposing its output path as this task's result.
 * Linux maps to the Debian task, Windows to the MSIX task, and macOS to a zip task. This task does
 * no work in its own build step.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.tasks.linux.DebianPackageTask
import hydraulic.conveyor.tasks.win.WindowsMSIXTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.shell.Shell

import java.nio.file.Path
import java.util.ResourceBundle

/** Builds the package for one machine by depending on the task for that machine's operating system. */
@MachineScope
class PackageTask(
    val machine: Machine,
    private val conveyorBuild: ConveyorBuild
) : BuildTaskWithResult<Path> {
    override fun description(translations: ResourceBundle?) = "Build for $machine"

    /**
     * Each access asks ConveyorBuild again; the `!!` throws if no such task exists for this
     * machine.
     */
    private val debian get() = conveyorBuild.objectForMachine(machine, DebianPackageTask::class)!!

    private val zipNotarized get() = conveyorBuild.objectForMachine(machine, NotarizedMacZipTask::class)!!

    private val zipUnnotarized get() = conveyorBuild.objectForMachine(machine, UnnotarizedMacZipTask::class)!!

    /**
     * The notarized zip is used only when its taskUnavailability is null; otherwise the
     * unnotarized zip is used.
     */
    private val mac: BuildTaskWithResult<Path> get() {
        if (zipNotarized.taskUnavailability == null) {
            return zipNotarized
        } else
            return zipUnnotarized
    }
    private val windows get() = conveyorBuild.objectForMachine(machine, WindowsMSIXTask::class)!!

    /**
     * Any OS other than these three throws IllegalStateException when dependencies or the result
     * are first requested.
     */
    private val selectedDependency: BuildTaskWithResult<Path> get() = when (machine.os) {
        OperatingSystems.Linux -> debian
        OperatingSystems.macOS -> mac
        OperatingSystems.Windows -> windows
        else -> error("Unsupported OS: ${machine.os}")
    }

    /**
     * Exactly one packaging task is added to the base dependencies, so the build runs it before
     * this task.
     */
    override fun getTaskDependencies() =
        super.getTaskDependencies() + selectedDependency
    /** The package file: for Windows the .msix in the MSIX task's folder, which also holds the update stub. */
    override val result: Path
        get() = if (machine.os == OperatingSystems.Windows) windows.pathToGet else selectedDependency.result

    /**
     * Left empty because the selected dependency already produced the file.
     */
    override fun build(shell: Shell) {
    }
}
