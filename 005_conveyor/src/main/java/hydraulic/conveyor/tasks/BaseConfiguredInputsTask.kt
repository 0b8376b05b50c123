/*
 * Copies the files that the app's inputs select for this task's machine into a layout tree, using
 * its superclass's import machinery.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig

import kotlin.io.path.listDirectoryEntries

/** Responsible for unpacking the contents of the `app.inputs` config key. */
@MachineScope
class BaseConfiguredInputsTask(
    build: ConveyorBuild, private val appConfig: AppConfig, private val machine: Machine
) : ConveyorLayoutTreeTask(build, 2) {

    override fun calculateImports() {
        importFromInputDefinitions(appConfig.inputsFor(machine))
    }

    /**
     * Looks only at direct entries of the result directory and is recomputed on each access.
     */
    val jarFilesWereImported get() = result.listDirectoryEntries("*.jar").isNotEmpty()
}
