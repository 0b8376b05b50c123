/*
 * Scope annotation whose inject module requires OsScope and the Windows config view.
 */
package hydraulic.conveyor.app

import hydraulic.conveyor.config.views.WindowsConfig

import io.avaje.inject.InjectModule

import jakarta.inject.Scope

@Scope
@InjectModule(requires = [OsScope::class, WindowsConfig::class])
annotation class WindowsOsScope
