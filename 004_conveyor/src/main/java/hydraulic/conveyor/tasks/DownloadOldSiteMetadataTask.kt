package hydraulic.conveyor.tasks

import hydraulic.factory.tasks.BuildTaskWithResult
import java.util.Properties

/**
 * The metadata.properties of the site an app moved away from, read like [DownloadMetadataTask]'s.
 * No module registers one, so the appcast tasks that take it optionally find none.
 */
interface DownloadOldSiteMetadataTask : BuildTaskWithResult<Result<Properties?>> {
    val ignoringKnownCornerCases: Properties?
}
