/*
 * Scope annotation whose inject module requires BaseScope and the site config.
 */
package hydraulic.conveyor.app

import hydraulic.conveyor.config.views.SiteConfig

import io.avaje.inject.InjectModule

import jakarta.inject.Scope

@Scope
@InjectModule(requires = [BaseScope::class, SiteConfig::class])
annotation class SiteScope
