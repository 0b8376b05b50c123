package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.LinuxMachine
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.LinuxMachineScope
import hydraulic.conveyor.config.views.LinuxConfig
import hydraulic.conveyor.tasks.ConveyorLayoutTreeTask

/** The files put at the filesystem root of [machine]'s packages: `app.linux.root-inputs` (and `app.linux.<cpu>.root-inputs`). */
@LinuxMachineScope
class LinuxPackageRootInputsTask(build: ConveyorBuild, private val linux: LinuxConfig, private val machine: LinuxMachine) : ConveyorLayoutTreeTask(build, 1) {
    /**
     * Only the definitions `rootInputsFor` returns for this machine are imported.
     */
    override fun calculateImports() = importFromInputDefinitions(linux.rootInputsFor(machine))
}
