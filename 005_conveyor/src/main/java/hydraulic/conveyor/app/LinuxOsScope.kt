/*
 * Scope annotation whose inject module requires OsScope and the Linux config.
 */
package hydraulic.conveyor.app

import hydraulic.conveyor.config.views.LinuxConfig

import io.avaje.inject.InjectModule

import jakarta.inject.Scope

@Scope
@InjectModule(requires = [OsScope::class, LinuxConfig::class])
annotation class LinuxOsScope
