package hydraulic.conveyor.app

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystem

import io.avaje.inject.InjectModule

import jakarta.inject.Scope

/**
 * DI scope for one machine being built for, on top of BaseScope.
 */
@Scope
@InjectModule(requires = [BaseScope::class, Machine::class, OperatingSystem::class, CPUArchitecture::class])
annotation class MachineScope
