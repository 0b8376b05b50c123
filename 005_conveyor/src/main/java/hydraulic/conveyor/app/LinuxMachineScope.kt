/*
 * Scope annotation whose avaje-inject module requires machine, C library, Linux machine and Linux
 * OS components.
 */
package hydraulic.conveyor.app

import dev.hydraulic.types.machines.CLibrary
import dev.hydraulic.types.machines.LinuxMachine

import io.avaje.inject.InjectModule

import jakarta.inject.Scope

@Scope
@InjectModule(requires = [MachineScope::class, CLibrary::class, LinuxMachine::class, LinuxOsScope::class])
annotation class LinuxMachineScope
