package hydraulic.conveyor.app

import hydraulic.conveyor.config.views.AppConfig

import io.avaje.inject.InjectModule

import jakarta.inject.Scope

/**
 * The root DI scope of a build: the app's config and the build itself.
 */
@Scope
@InjectModule(requires = [AppConfig::class, ConveyorBuild::class])
annotation class BaseScope
