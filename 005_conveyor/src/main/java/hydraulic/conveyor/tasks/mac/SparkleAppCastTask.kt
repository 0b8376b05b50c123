package hydraulic.conveyor.tasks.mac

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MacMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.SiteConfig
import hydraulic.conveyor.mac.AppCastRenderer
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.tasks.MacZipTask
import hydraulic.conveyor.tasks.NotarizedMacZipTask
import hydraulic.conveyor.tasks.UnnotarizedMacZipTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell
import hydraulic.utils.grabbag.unreachable

import java.net.URI

import kotlin.io.path.writeText

/**
 * This task produces an appcast-<cpu>.rss file to be used with Sparkle, next to a copy of the update ZIP.
 */
@MacMachineScope
class SparkleAppCastTask(
    build: ConveyorBuild,
    appConfig: AppConfig,
    private val keys: MacKeys,
    private val machine: Machine,
    @OptionalDependency private var unnotarized: UnnotarizedMacZipTask?,
    @OptionalDependency private var notarized: NotarizedMacZipTask?
) : CachedTreeTask(build, 1) {
    /**
     * Config values are copied into fields at construction, so the cache key and output use the
     * same values.
     */
    private val fsname: String = appConfig.fsname
    private val appVersion = appConfig.version
    private val revision = appConfig.revision
    private val appDisplayName: String = appConfig.displayName

    private val siteBaseURL: URI = appConfig.site.baseURL
    private val siteConfig: SiteConfig = appConfig.site

    override val taskUnavailability: BuildTask.Unavailable?
        get() {
            // The result of the base check is discarded; availability depends only on whether a
            // ZIP task was injected.
            super.taskUnavailability
            // Both ZIP tasks are optional; with neither one there is nothing to publish.
            return if (notarized == null && unnotarized == null) {
                BuildTask.DisabledByConfiguration("app.machines")
            } else {
                null
            }
        }

    val zipTask: MacZipTask
        get() {
            // The notarized ZIP is preferred when both exist. Only call this when the task is
            // available, otherwise it reaches unreachable().
            return notarized ?: unnotarized ?: unreachable()
        }

    /**
     * The key names the ZIP file but not its contents.
     */
    override fun getCacheKey(): String {
        val notarizedOrNot = if (notarized != null) "notarized" else "unnotarized"
        val zipFileName = zipTask.result.fileName
        return """
            Sparkle appcast for a $notarizedOrNot package for $fsname $appVersion.$revision: $appDisplayName
            URL: $siteBaseURL
            ZIP name: $zipFileName
            
        """.trimIndent()
    }

    override fun build(shell: Shell) {
        with(shell) {
            // The ZIP is copied next to the appcast, so the feed and its update sit in the same
            // output tree.
            cp(zipTask.result, dir())
            val appCast = AppCastRenderer(siteConfig, appDisplayName, fsname, machine.cpu, keys.sparkleSigningKey)
            // The published version is "version.revision", the same form the cache key uses.
            appCast.addVersion("$appVersion.$revision", zipTask.result, progressTracker)
            (shell.dir() / "appcast-${machine.cpu.identifier}.rss").writeText(appCast.render())
        }
    }
}
