/*
 * Scope annotation whose inject module requires BaseScope and an OperatingSystem.
 */
package hydraulic.conveyor.app

import dev.hydraulic.types.machines.OperatingSystem

import io.avaje.inject.InjectModule

import jakarta.inject.Scope

@Scope
@InjectModule(requires = [BaseScope::class, OperatingSystem::class])
annotation class OsScope
