/*
 * Scope annotation whose module requires both MachineScope and WindowsOsScope.
 */
package hydraulic.conveyor.app

import io.avaje.inject.InjectModule

import jakarta.inject.Scope

@Scope
@InjectModule(requires = [MachineScope::class, WindowsOsScope::class])
annotation class WindowsMachineScope
