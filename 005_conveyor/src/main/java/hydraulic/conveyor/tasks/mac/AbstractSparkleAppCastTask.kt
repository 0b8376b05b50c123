/*
 * Builds a Sparkle appcast for one Mac machine, using the notarized zip if there is one and the
 * unnotarized zip otherwise. build copies that zip into "contents" and stores it in the cache
 * under its download URL and fingerprint. It then renders the RSS appcast, including deltas from
 * computeDeltas. Earlier versions come from the "known-versions" entry in the old and current site
 * metadata, merged and sorted with VersionComparator. For each earlier version, computeDeltas
 * fetches the old zip through the cache, checks its fingerprint and diffs it against the new app.
 * knownVersions gives the updated metadata value, which lists this version too.
 */
package hydraulic.conveyor.tasks.mac

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.mimetyped.MimeTypedString
import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.DownloadSiteInfo
import hydraulic.conveyor.mac.AppCastRenderer
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.mac.SparkleDeltaGenerator
import hydraulic.conveyor.tasks.DownloadMetadataTask
import hydraulic.conveyor.tasks.DownloadOldSiteMetadataTask
import hydraulic.conveyor.tasks.MacZipTask
import hydraulic.conveyor.tasks.NotarizedMacZipTask
import hydraulic.conveyor.tasks.UnnotarizedMacZipTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.kotlin.utils.checkNonBlank
import hydraulic.kotlin.utils.verifyIsExistingFile
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.unreachable
import hydraulic.utils.hashing.fingerprint
import java.net.URI
import java.nio.file.Path
import java.util.Properties
import java.util.SortedMap
import kotlin.io.path.div
import kotlin.io.path.name
import kotlin.io.path.writeText
import org.tinylog.Logger

/**
 * Both zip tasks and the old-site metadata task are optional dependencies and may be null;
 * taskUnavailability disables the task when neither zip task is present.
 */
abstract class AbstractSparkleAppCastTask(
    build: ConveyorBuildContext,
    appConfig: AppConfig,
    private val keys: MacKeys,
    internal val machine: Machine,
    private val metadataTask: DownloadMetadataTask,
    @field:OptionalDependency
    internal var oldMetadataTask: DownloadOldSiteMetadataTask?,
    @field:OptionalDependency
    private var unnotarized: UnnotarizedMacZipTask?,
    @field:OptionalDependency
    private var notarized: NotarizedMacZipTask?,
    internal val siteConfig: DownloadSiteInfo?,
    internal val enclosureSite: DownloadSiteInfo
) : CachedTreeTask(build, 18) {
    internal val fsname = appConfig.fsname
    internal val appDisplayName = appConfig.displayName
    /**
     * For example, version "1.2" with revision 0 gives "1.2.0", which normalizeVersion later
     * shortens to "1.2" in file names and messages.
     */
    protected val sparkleVersion = "${appConfig.version}.${appConfig.revision}"
    /**
     * Falls back to 0 when the app config has no mac section.
     */
    protected val maxPreviousVersions = appConfig.mac?.deltas ?: 0

    override val taskUnavailability: BuildTask.Unavailable?
        get() {
            super.taskUnavailability
            return if (notarized == null && unnotarized == null) {
                BuildTask.DisabledByConfiguration("app.machines")
            } else null
        }

    /**
     * Prefers the notarized zip; unreachable() cannot be hit while taskUnavailability disables the
     * task whenever both zip tasks are null.
     */
    val zipTask: MacZipTask
        get() = notarized ?: unnotarized ?: unreachable()

    /** The fingerprint of the zip, computed once; it's read only after the zip task was built. */
    private val zipFingerprint by lazy { zipTask.result.fingerprint() }

    /**
     * Throws if siteConfig is null, so it must only be read when a site is configured.
     */
    internal val siteBaseURL: URI
        get() = siteConfig!!.baseURL

    /**
     * Covers notarization state, both site URLs, the zip name and the delta limit; changing any of
     * them gives a new cache key and forces a rebuild.
     */
    override fun getCacheKey() =
        """
            Sparkle appcast for a ${if (notarized == null) "un" else ""}notarized package for $fsname $sparkleVersion: $appDisplayName
            URL: ${siteBaseURL}
            Delta site: ${enclosureSite.baseURL}
            ZIP name: ${this.zipTask.result.fileName}
            Max number of deltas: $maxPreviousVersions            
        """.trimIndent()

    /** Attempts to construct a download URL for the given [url] for a given [version] */
    internal fun computeRealURL(url: URI, version: String): URI =
        if (url.host == "github.com" && "/latest/download/" in url.path) {
            // For example, a path "/x/latest/download/a.zip" with version "1.2.0" becomes
            // "/x/download/1.2/a.zip", so a release-specific file is fetched instead of the latest
            // one.
            URI(url.toASCIIString().replace("/latest/download/", "/download/${version.removeSuffix(".0")}/"))
        } else {
            url
        }

    /**
     * Each comma-separated value has the form "version:zipName:hash", split on the first ":".
     */
    internal val knownVersionsMetadataKey =
        "mac-${machine.cpu.identifier}.known-versions" // Maps version names to hashes, separated by ":"

    /**
     * A missing property yields an empty map, and blank parts fail checkNonBlank. Because map "+"
     * keeps the right-hand value, the current site's entries replace the old site's entries for
     * the same version.
     */
    protected val previousVersionHashes: SortedMap<String, String> by lazy {
        fun loadPreviousVersions(metadata: Properties?) =
            metadata?.getProperty(knownVersionsMetadataKey)?.let { knownVersionList ->
                knownVersionList.split(",").associate { versionEntry ->
                    versionEntry.substringBefore(":").checkNonBlank() to versionEntry.substringAfter(":").checkNonBlank()
                }
            } ?: emptyMap()
        (loadPreviousVersions(oldMetadataTask?.ignoringKnownCornerCases)
                + loadPreviousVersions(metadataTask.ignoringKnownCornerCases)).toSortedMap(::VersionComparator)
    }

    /** The [knownVersionsMetadataKey] value for the site's metadata: the known versions and this one. */
    internal val knownVersions: String
        get() = (previousVersionHashes + (sparkleVersion to "${zipTask.result.fileName}:$zipFingerprint"))
            .toSortedMap(::VersionComparator).entries.joinToString(",") { "${it.key}:${it.value}" }

    /** Generates [AppCastRenderer.Delta]s from up to [maxPreviousVersions] previous versions to the current one, skipping those that can't be retrieved. */
    internal fun computeDeltas(shell: Shell): List<AppCastRenderer.Delta> {
        // trimToLast runs on a mutable copy, so the lazily cached previousVersionHashes map stays
        // unchanged.
        val previousVersionsToHashes = previousVersionHashes.toMutableMap().trimToLast(maxPreviousVersions)
        if (previousVersionsToHashes.isEmpty()) return emptyList()
        // This is read before the cd into the temp dir, so it is the caller's directory
        // ("contents" when called from build), and the deltas are written there.
        val outputFiles = shell.dir()

        fun String.normalizeVersion() = removeSuffix(".0")

        val files = mutableListOf<AppCastRenderer.Delta>()
        shell.cd(shell.mktmp()) {
            val dest = shell.mkdir("dest")
            shell.unzip(zipTask.result, dest)
            // single() fails unless the new zip unpacks to exactly one .app.
            val newApp = shell.ls(dest).single { it.toString().endsWith(".app") }

            val src = shell.path("src")
            val generator = SparkleDeltaGenerator()
            for ((deltaFromVersion, hash) in previousVersionsToHashes) {
                // The current version may already be listed if it was uploaded before; no delta is
                // made from it, but a fingerprint mismatch means the same version was rebuilt with
                // different contents.
                if (deltaFromVersion == sparkleVersion) {
                    // Entries have the form "zipName:hash".
                    if (hash.substringAfter(":") != zipFingerprint) {
                        PrintUtils.warnOnce("There's already version $sparkleVersion of your Mac app uploaded, are you re-building an existing version?")
                    }
                    continue
                }

                // Clearing src each time keeps the previous old app out, so the single() lookup
                // below finds only this version's .app.
                shell.rm(src); shell.mkdir(src)
                val zipName = hash.substringBefore(":").checkNonBlank()
                val oldZipHash = hash.substringAfter(":").checkNonBlank()
                val previousVersionURL = siteBaseURL.resolve(zipName)
                // Keying on both URL and expected hash means a replaced file on the site never
                // matches a stale cache entry.
                val cacheKey = "$previousVersionURL:$oldZipHash"
                try {
                    // The block runs only on a cache miss; throwing CacheMiss from it aborts the
                    // entry and is caught below, so only this version is skipped.
                    cacheGet(cacheKey) { entryDir ->
                        Logger.debug { "Cache miss for $cacheKey, downloading" }
                        val zipPath = shell.div(shell.mktmp(), zipName)
                        val realURLToFetch = computeRealURL(previousVersionURL, deltaFromVersion)
                        try {
                            shell.wget(realURLToFetch, zipPath)
                        } catch (e: Shell.HttpException) {
                            // A 403 or 404 means the old file is gone and the version is skipped.
                            // The warning is shown only when there is no old-site metadata or the
                            // sites differ; any other HTTP failure stops the build with a
                            // UserError.
                            if (e.statusCode in 403..404) {
                                if (oldMetadataTask == null || this.siteBaseURL != enclosureSite.baseURL) {
                                    PrintUtils.warnOnce(MimeTypedString.markdown("File $realURLToFetch not found, no delta from version ${deltaFromVersion.normalizeVersion()} will be generated${if (this.siteBaseURL != enclosureSite.baseURL) " for the old site" else ""}."))
                                }
                                throw CacheMiss()
                            } else throw UserError("Download failed for $realURLToFetch", e)
                        }
                        // A download that doesn't match the recorded fingerprint is not used as a
                        // delta base.
                        if (zipPath.fingerprint() != oldZipHash) {
                            PrintUtils.warnOnce(MimeTypedString.markdown("The contents of $realURLToFetch don't match the fingerprint, no delta from version ${deltaFromVersion.normalizeVersion()} will be generated for this site."))
                            throw CacheMiss()
                        }
                        // Moving the verified zip into entryDir is what fills the cache entry for
                        // later builds.
                        shell.mv(zipPath, shell.div(entryDir, zipName))
                    }.use {
                        val destPath = shell.div(it.directory, zipName)
                        destPath.verifyIsExistingFile()
                        shell.unzip(destPath, src)
                        val oldApp = shell.ls(src).single { app -> app.toString().endsWith(".app") }

                        // For example, fsname "app", from "1.1.0" to "1.2.0" and cpu identifier X
                        // gives "app-1.1-1.2-mac-X.delta".
                        val outputFile = shell.div(
                            outputFiles,
                            "$fsname-${deltaFromVersion.normalizeVersion()}-${sparkleVersion.normalizeVersion()}-mac-${machine.cpu.identifier}.delta"
                        )
                        Logger.info { "Generating delta for $cacheKey ($deltaFromVersion -> ${sparkleVersion})" }
                        generator.createDelta(
                            oldApp,
                            newApp,
                            outputFile,
                            shell.progressTracker,
                            "Delta from ${deltaFromVersion.normalizeVersion()} to ${sparkleVersion.normalizeVersion()}: "
                        )
                        // Delta URLs are resolved by file name against siteBaseURL, not the
                        // enclosure site.
                        val url = siteBaseURL.resolve(outputFile.name)
                        files += AppCastRenderer.Delta(url, deltaFromVersion, outputFile)
                    }
                } catch (e: CacheMiss) {
                    Logger.warn { "Unable to retrieve app for delta generation ($cacheKey), skipping" }
                }
            }
        }
        return files
    }

    override val pathToGet: Path
        get() {
            // Only the "contents" subdirectory that build writes into is exposed.
            return result / "contents"
        }

    override fun build(shell: Shell) =
        shell.cd("contents") {
            // Copy the zip file into the output.
            shell.cp(zipTask.result, shell.dir())
            // The enclosure URL is taken from the enclosure site's packages directory, which may
            // differ from siteBaseURL.
            val zipURL = enclosureSite.packagesDirectoryURL(zipTask.result.fileName.toString())
            val cacheKey = "$zipURL:$zipFingerprint"
            // Stores the current zip under the same "URL:fingerprint" key form that computeDeltas
            // reads, so a later build can take it from the cache instead of downloading it;
            // close() releases the entry at once.
            cacheEdit(cacheKey) { dir -> shell.cp(zipTask.result, dir) }.close()

            val siteConfig = siteConfig!!
            val renderer =
                AppCastRenderer(siteConfig, appDisplayName, fsname, machine.cpu, keys.sparkleSigningKey)
            // computeDeltas runs inside "contents", so the delta files end up next to the copied
            // zip.
            renderer.addVersion(sparkleVersion, zipTask.result, zipURL, computeDeltas(shell), shell.progressTracker)
            // The appcast file is named by CPU identifier, so each machine gets its own feed.
            shell.div(shell.dir(), "appcast-${machine.cpu.identifier}.rss").writeText(renderer.render())
        }

    /**
     * Private signal that an old zip couldn't be obtained; it never leaves computeDeltas.
     */
    private class CacheMiss : Exception()
}
