/*
 * Imports the extra files to add to a Mac app bundle for one CPU. The task reads the bundleExtras
 * entry for its architecture, amd64 or aarch64, and imports those input definitions into its
 * layout tree.
 */
package hydraulic.conveyor.tasks.mac

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MacMachineScope
import hydraulic.conveyor.config.views.MacConfig
import hydraulic.conveyor.tasks.ConveyorLayoutTreeTask
import hydraulic.utils.grabbag.unreachable

@MacMachineScope
class MacBundleExtrasTask(
    build: ConveyorBuild,
    private val macConfig: MacConfig,
    private val cpu: CPUArchitecture) : ConveyorLayoutTreeTask(build, 1) {
    override fun calculateImports() {
        // Only these two architectures have an extras entry, so any other value ends in
        // unreachable instead of silently importing nothing.
        when (cpu) {
            CPUArchitectures.AMD64 -> importFromInputDefinitions(macConfig.bundleExtras.amd64)
            CPUArchitectures.AARCH64 -> importFromInputDefinitions(macConfig.bundleExtras.aarch64)
            else -> unreachable("Unsupported CPU architecture $cpu")
        }
    }
}
