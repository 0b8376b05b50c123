/*
 * Renders the site logo in the rounded icon style into the `site` output directory.
 */
package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.SiteScope
import hydraulic.conveyor.config.views.AppConfig

@SiteScope
class SiteLogoTask(
    build: ConveyorBuild,
    appConfig: AppConfig
) : AbstractRenderedIconsTask(build, IconStyle.ROUNDED, appConfig, "site")
