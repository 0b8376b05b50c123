/*
 * Scope annotation whose module requires both MachineScope and MacOsScope.
 */
package hydraulic.conveyor.app

import io.avaje.inject.InjectModule

import jakarta.inject.Scope

@Scope
@InjectModule(requires = [MachineScope::class, MacOsScope::class])
annotation class MacMachineScope
