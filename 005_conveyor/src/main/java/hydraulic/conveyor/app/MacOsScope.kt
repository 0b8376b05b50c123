/*
 * Scope annotation whose inject module requires OsScope and the Mac config.
 */
package hydraulic.conveyor.app

import hydraulic.conveyor.config.views.MacConfig

import io.avaje.inject.InjectModule

import jakarta.inject.Scope

@Scope
@InjectModule(requires = [OsScope::class, MacConfig::class])
annotation class MacOsScope
