package hydraulic.factory.tasks.cached

import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTaskWithResult
import java.nio.file.Path

/** A task whose result is a path, summarized by its contents. */
interface SummarizablePathTask : Summarizable, BuildTaskWithResult<Path>
