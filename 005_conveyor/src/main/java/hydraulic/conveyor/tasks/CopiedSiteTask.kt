/*
 * Publishes a built site directory to the destination named by the copy-to setting. A "github:"
 * destination becomes a GitHub Release plus a commit to a pages branch, an "s3:" destination
 * becomes S3 objects, and anything else is copied through a Shell opened at that location. Every
 * path first splits the files under the site result into stable and volatile maps, each keyed by
 * file and holding the file's subdirectory relative to the site root, and uploads the stable map
 * before the volatile one. Per-file byte progress flows through a combined tracker that is swapped
 * into the shell and restored afterwards. The S3 and generic paths end with a HEAD request that
 * checks the published site answers and supports range requests, and GHError turns GitHub error
 * bodies into readable messages.
 */
package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.SiteScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.SiteConfig
import hydraulic.conveyor.mac.digestToByteArray
import hydraulic.factory.tasks.BuildTask
import hydraulic.kotlin.utils.assertIsDirectory
import hydraulic.progress.ProgressReport
import hydraulic.progress.ProgressStreamCombiner
import hydraulic.progress.inputStreamWithProgress
import hydraulic.progress.withProgress
import hydraulic.shell.Shell
import hydraulic.types.progress.ImmutableProgress
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.HTTP
import hydraulic.utils.grabbag.HTTPException
import java.io.BufferedInputStream
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.util.Properties
import kotlin.io.path.inputStream
import kotlin.io.path.name
import kotlin.io.path.readBytes
import kotlin.io.path.relativeTo
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.kohsuke.github.GHFileNotFoundException
import org.kohsuke.github.GHRef
import org.kohsuke.github.GHTreeBuilder
import org.kohsuke.github.GitHubBuilder
import org.kohsuke.github.HttpException
import org.tinylog.kotlin.Logger
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider
import software.amazon.awssdk.core.sync.RequestBody
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.s3.S3Client
import software.amazon.awssdk.services.s3.model.PutObjectRequest

/**
 * Takes its input files from site.result, the directory produced by the SiteTask this task depends
 * on.
 */
@SiteScope class CopiedSiteTask(
    val site: SiteTask,
    private val config: SiteConfig,
    appConfig: AppConfig
) : BuildTask {
    val displayName: String = appConfig.displayName
    val version: String = appConfig.version

    /**
     * Reports the task as disabled whenever no copy-to destination is configured, which is what
     * lets build dereference config.copyTo with !! unchecked.
     */
    override val taskUnavailability: BuildTask.Unavailable? get() {
        return super.taskUnavailability
            ?: if (config.copyTo == null)
                BuildTask.DisabledByConfiguration(
                    "app.site.copy-to",
                    "Please provide a destination to copy to in app.site.copy-to"
                )
            else
                null

    }

    /**
     * Gives each file its own sub-tracker under a ProgressStreamCombiner that feeds the shell's
     * current tracker. Each sub-tracker is installed as the shell's tracker just before that
     * file's upload callback runs, so a callback reading sh.progressTracker reports into the right
     * file's bar. The original tracker is restored in finally, even when an upload throws.
     */
    private fun Shell.uploadFiles(
        fileMap: Map<Path, String>,
        message: String,
        upload: (Shell, Path, String) -> Unit
    ) {
        val originalProgressTracker = progressTracker
        try {
            val rootProgressTracker = ProgressStreamCombiner(true, originalProgressTracker)
            // Every file's size is read and set as its maximum ticks before any upload starts, so
            // a file missing at this point fails the whole batch before anything is sent.
            val progressTrackers = fileMap.keys.associateWith { rootProgressTracker.addSubTask().apply { accept(ProgressReport(maxTicks = Files.size(it), units = Progress.Units.BYTES)) } }
            rootProgressTracker.accept(ProgressReport(message, units = Progress.Units.BYTES))
            fileMap.forEach { (file, dir) ->
                trackProgressWith(progressTrackers[file]!!)
                // The shell passed to the callback is this same receiver, now carrying the current
                // file's tracker.
                upload(this, file, dir)
            }
        } finally {
            trackProgressWith(originalProgressTracker)
        }
    }

    /**
     * Chooses the backend by prefix: "github:owner/repo" goes to GitHub, "s3:bucket/prefix" goes
     * to S3, and any other string is handed to Shell.at unchanged.
     */
    override fun build(shell: Shell) {
        val (volatiles, stables) = splitFilesByVolatility()
        val copyTo = config.copyTo!!
        if (copyTo.startsWith("github:")) {
            uploadToGitHub(copyTo, shell, stables, volatiles)
        } else if (copyTo.startsWith("s3:")) {
            uploadToS3(copyTo, shell, stables, volatiles)
        } else {
            uploadGeneric(copyTo, shell, stables, volatiles)
        }
    }

    private fun uploadGeneric(
        copyTo: String,
        shell: Shell,
        stables: Map<Path, String>,
        volatiles: Map<Path, String>
    ) {
        // The destination shell is closed by use before the range check runs. Copying adds to or
        // overwrites files but removes nothing already there.
        Shell.at(copyTo).use { dir ->
            // Update site, preserving files that are already there.
            dir.trackProgressWith(shell.progressTracker)
            try {
                // An empty subdirectory maps to "./", and "a/b" maps to "./a/b/", so the relative
                // layout of the site root is kept.
                dir.uploadFiles(stables, "Copying stable files") { sh, f, subdir ->
                    sh.cp(
                        f,
                        if (subdir.isEmpty()) "./" else "./$subdir/"
                    )
                }
                dir.uploadFiles(volatiles, "Copying volatile files") { sh, f, subdir ->
                    sh.cp(
                        f,
                        if (subdir.isEmpty()) "./" else "./$subdir/"
                    )
                }
            } catch (e: UserError) {
                throw e
            } catch (e: IOException) {
                // A UserError is rethrown unchanged by the clause above. Any other IOException is
                // wrapped so it surfaces as a user-facing error.
                throw UserError(e)
            }
        }

        checkRangeSupport()
    }

    private fun uploadToS3(
        copyTo: String,
        shell: Shell,
        stables: Map<Path, String>,
        volatiles: Map<Path, String>
    ) {
        // The S3 path cannot proceed without region and credentials, so their absence fails before
        // any client is built.
        val options = config.s3 ?: throw UserError(
            "Releasing to AWS S3 requires region and credentials configuration at key `app.site.s3`. Please see https://docs.example/redir/publishing-to-amazon-s3 to learn more."
        )
        S3Client.builder().region(Region.of(options.region)).credentialsProvider(
            StaticCredentialsProvider.create(
                AwsBasicCredentials.create(
                    options.accessKeyId,
                    options.secretAccessKey
                )
            )
        ).apply {
            // If the endpoint system property is set, requests go to that URI and use path-style
            // addressing, with the bucket in the path rather than the host name.
            System.getProperty(S3_ENDPOINT_PROPERTY)?.let { endpointOverride(URI(it)).forcePathStyle(true) }
        }.build().use { client ->
            val base = copyTo.removePrefix("s3:").removeSuffix("/")
            // For "s3:my-bucket/releases/", the base is "my-bucket/releases", the bucket is
            // "my-bucket", the key is "releases" and the prefix is "releases/". For
            // "s3:my-bucket", substringAfter finds no "/" and returns "", so objects land at the
            // bucket root.
            val bucket = base.substringBefore("/")
            val key = base.substringAfter("/", "")
            val keyPrefix = if (key.isNotEmpty()) "$key/" else ""
            shell.uploadFiles(stables, "Copying stable files") { sh, f, subdir ->
                val path = (if (subdir.isEmpty()) "" else "$subdir/") + f.name
                val mime = mimeTypeFor(path)
                // The Base64 MD5 of the whole file is sent as Content-MD5, which S3 checks against
                // the received body. This costs one full extra read of the file before the upload.
                val md5 = Base64.getEncoder().encodeToString(f.digestToByteArray("MD5"))
                val size = Files.size(f)
                val req = PutObjectRequest.builder()
                    .bucket(bucket)
                    .key("$keyPrefix$path")
                    .contentType(mime)
                    .contentMD5(md5)
                    .build()
                // The stream reports bytes read into the per-file tracker. The exact size is
                // passed because fromInputStream needs the content length up front.
                f.inputStreamWithProgress(sh.progressTracker).use {
                    client.putObject(req, RequestBody.fromInputStream(it, size))
                }
            }
            shell.uploadFiles(volatiles, "Copying volatile files") { sh, f, subdir ->
                val path = (if (subdir.isEmpty()) "" else "$subdir/") + f.name
                val mime = mimeTypeFor(path)
                val md5 = Base64.getEncoder().encodeToString(f.digestToByteArray("MD5"))
                val size = Files.size(f)
                val req = PutObjectRequest.builder()
                    .bucket(bucket)
                    .key("$keyPrefix$path")
                    .contentType(mime)
                    .contentMD5(md5)
                    .build()
                f.inputStreamWithProgress(sh.progressTracker).use {
                    client.putObject(req, RequestBody.fromInputStream(it, size))
                }
            }
            // Runs while the S3 client is still open, after both batches have been uploaded.
            checkRangeSupport()
        }
    }

    private fun uploadToGitHub(
        copyTo: String,
        shell: Shell,
        stables: Map<Path, String>,
        volatiles: Map<Path, String>
    ) {
        // A missing github section is caught here, so the later config.github!! uses cannot fail.
        if (config.github == null) throw UserError("Releasing to GitHub requires an OAuth token. Please set it in your config at key `app.site.github.oauth-token`.")
        val props = Properties()
        props["oauth"] = config.github!!.oauthToken
        // The endpoint property lets the same code talk to a GitHub API other than the public one.
        System.getProperty(GITHUB_API_PROPERTY)?.let { props["endpoint"] = it }
        val repoName = copyTo.removePrefix("github:")
        try {
            val gh = GitHubBuilder.fromProperties(props).build()

            // See if the repo exists.
            val ghRepo = gh.getRepository(repoName)

            // See if the GitHub Release exists.
            val existingRelease = ghRepo.getReleaseByTagName(version)
            // The version doubles as the tag name, so a second run for the same version stops here
            // before anything is created or uploaded.
            if (existingRelease != null) {
                throw UserError("There is already a GitHub Release of $repoName for version $version. If you need to re-release it, please delete it from GitHub.")
            }

            // Create the release.
            val release = ghRepo.createRelease(version)
                .name(version)
                .body("$displayName v$version")
                .create()

            // Separate content into release assets, and web pages to be published to the pages branch.
            val gitHubPagesExts = arrayOf(".png", ".svg", ".html")
            // Files whose names end in .png, .svg or .html go to the pages branch, and everything
            // else listed by shell.ls becomes a candidate release asset.
            val (pages, others) = shell.ls(site.result)
                .partition { path -> gitHubPagesExts.any { path.fileName.toString().endsWith(it) } }

            // Upload everything else to the GitHub Release.
            val totalBytes = others.sumOf { Files.size(it) }
            // Shared by both upload loops. After each asset it grows by that file's size, so the
            // next upload's progress starts from the running byte total of finished assets.
            var progress: ImmutableProgress = ProgressReport(label = "Uploading files to release", maxTicks = totalBytes, units = Progress.Units.BYTES)
            // The stable and volatile maps come from a recursive walk, so only entries whose Path
            // also appears in the listing become assets. Subdirectories are ignored, and each
            // asset is named by its bare file name.
            val otherSet = others.toSet()

            shell.uploadFiles(stables.filterKeys { it in otherSet }, "Uploading stable files") { _, file, _ ->
                val mime = mimeTypeFor(file.name)
                BufferedInputStream(file.inputStream()).use {
                    release.uploadAsset(
                        file.name, withProgress(it, tracker = shell.progressTracker, progress = progress), mime
                    )
                }
                progress = progress.withIncremented(Files.size(file))
            }

            volatiles.filterKeys { it in otherSet }.also { tagFiles ->
                shell.uploadFiles(tagFiles, "Uploading volatile files") { _, file, _ ->
                    val mime = mimeTypeFor(file.name)
                    BufferedInputStream(file.inputStream()).use {
                        release.uploadAsset(
                            file.name,
                            withProgress(it, tracker = shell.progressTracker, progress = progress),
                            mime
                        )
                    }
                    progress = progress.withIncremented(Files.size(file))
                }
            }

            // Update the pages branch.
            if (pages.isNotEmpty() && config.github!!.pagesBranch.isNotEmpty()) {
                shell.progressTracker.withProgress(label = "Updating site") {
                    var ref: GHRef
                    var tree: GHTreeBuilder
                    try {
                        // When the branch exists, the new tree is based on its head commit's tree,
                        // so files not among pages are kept and same-named files are replaced.
                        ref = ghRepo.getRef("heads/${config.github!!.pagesBranch}")
                        tree = ghRepo.createTree().baseTree(ghRepo.getCommit(ref.`object`.sha).commitShortInfo.treeSHA1)
                    } catch (e: GHFileNotFoundException) {
                        // When the branch is missing, it is created at the default branch's head.
                        // The new tree has no base, so the commit holds only the page files while
                        // its parent is still that head commit.
                        val defaultBranch = ghRepo.getRef("heads/${ghRepo.defaultBranch}")
                        ref = ghRepo.createRef("refs/heads/${config.github!!.pagesBranch}", defaultBranch.`object`.sha)
                        tree = ghRepo.createTree()
                    }
                    // Each page is stored at the root of the tree under its file name, as a
                    // non-executable blob.
                    for (p in pages) {
                        val name = p.fileName.toString()
                        val bytes = p.readBytes()
                        tree.add(name, bytes, false)
                    }
                    val commitTree = tree.create()
                    val commit = ghRepo.createCommit()
                        .tree(commitTree.sha)
                        .message("Publish version $version")
                        .parent(ref.`object`.sha)
                        .create()
                    // The branch moves only after the commit exists, so a failure earlier leaves
                    // the branch where it was.
                    ref.updateTo(commit.getSHA1())
                }
            }
        } catch (e: GHFileNotFoundException) {
            Logger.error(e)
            throw UserError("GitHub repository '$repoName' not found. Please make sure it exists before making a release. If it's a private repository, check that the OAUTH token has read/write permission on the repository contents.")
        } catch (e: HttpException) {
            Logger.error(e)
            // GitHub HTTP failures are logged in full, while the user sees the condensed message
            // built by GHError.
            throw UserError("Error interacting with GitHub: ${GHError(e)}")
        }
    }

    private fun splitFilesByVolatility(): Pair<Map<Path, String>, Map<Path, String>> {
        val volatiles = HashMap<Path, String>()
        val stables = HashMap<Path, String>()
        // Walks recursively and skips directories. For site.result/sub/app.deb the stored
        // directory is "sub", and for a top-level file parent is null, so it becomes "".
        Files.walk(site.result.assertIsDirectory()).forEach {
            if (Files.isDirectory(it)) return@forEach
            val dir = it.relativeTo(site.result).parent?.toString() ?: ""
            if (isVolatile(it.name))
                volatiles[it] = dir
            else
                stables[it] = dir
        }
        // The order is volatiles first, matching the destructuring in build.
        return volatiles to stables
    }

    /**
     * Makes a HEAD request for metadata.properties resolved against the configured base URL. A
     * non-200 status, or an Accept-Ranges header that is absent or "none", is reported through
     * siteCheckFailure. A UserError passes through unchanged, and any other exception is reported
     * with its cause.
     */
    private fun checkRangeSupport() {
        val metadata = config.baseURL.resolve("metadata.properties")
        try {
            val response = HTTP.head(metadata)
            if (response.statusCode() != 200) {
                RemoteSiteCheckTask.siteCheckFailure(HTTPException(response.statusCode(), metadata, response.body()), config, "Unable to check site after upload.")
            }
            val acceptRanges = response.headers().firstValue("Accept-Ranges")
            if (!acceptRanges.isPresent || acceptRanges.get() == "none") {
                RemoteSiteCheckTask.siteCheckFailure(
                    null,
                    config,
                    "The download site does not support range requests. Please see https://docs.example/redir/http-range-requests to learn more."
                )
            }
        } catch (e: UserError) {
            throw e
        } catch (e: Exception) {
            RemoteSiteCheckTask.siteCheckFailure(e, config, "Unable to check site after upload.")
        }
    }

    /**
     * Only gz, zip, msix and deb files count as stable. A name with no dot yields the whole name
     * as its extension, so "Packages" is volatile.
     */
    private fun isVolatile(filename: String): Boolean {
        val ext = filename.substringAfterLast(".")
        return ext !in setOf("gz", "zip", "msix", "deb")
    }

    private fun mimeTypeFor(name: String): String {
        val ext = name.substringAfterLast(".")
        // For "dists/v1.0/Release", the extension is "0/Release", which matches no case. The else
        // branch then takes the text after the last "/", which is "Release", and returns
        // text/plain. Unknown names fall back to application/octet-stream.
        return when (ext) {
            "properties" -> "text/plain"
            "appinstaller" -> "application/appinstaller"
            "png" -> "image/png"
            "rss" -> "application/rss+xml"
            "svg" -> "image/svg+xml"
            "html" -> "text/html"
            "msix" -> "application/msix"
            else -> if (name.substringAfterLast("/") in setOf("InRelease", "Packages", "Release")) "text/plain" else "application/octet-stream"
        }
    }

    companion object {
        /** A system property naming an S3 endpoint to publish to instead of Amazon's, addressed path-style. */
        const val S3_ENDPOINT_PROPERTY = "hydraulic.conveyor.s3.endpoint"

        /** A system property naming a GitHub API URL to publish to instead of GitHub's. */
        const val GITHUB_API_PROPERTY = "hydraulic.conveyor.github.api-url"
    }

    /**
     * Treats the exception message as a GitHub JSON error body. When the message is null, the
     * fallback reads "HTTP error <code>: null" with an empty errors list.
     */
    class GHError(e: HttpException) {
        val message: String
        val errors: List<String>

        init {
            val json = e.message?.let { Json.parseToJsonElement(it).jsonObject.toMap() }
            message = json?.get("message")?.jsonPrimitive?.content ?: "HTTP error ${e.responseCode}: ${e.message}"
            // Each error entry uses its own "message" when present. Otherwise it needs both
            // "resource" and "code", giving for example {resource: Release, field: tag_name, code:
            // already_exists} as "Release tag_name already exists". Entries lacking both forms are
            // dropped.
            errors = json?.get("errors")?.jsonArray?.mapNotNull {
                val errorMap = it.jsonObject.toMap()
                errorMap["message"]?.jsonPrimitive?.content ?: errorMap["resource"]?.let { resource ->
                    val field = errorMap["field"]?.jsonPrimitive?.content
                    val code = errorMap["code"]
                    if (code != null) {
                        "${resource.jsonPrimitive.content} ${field?.let { "$it " } ?: ""}${
                            (code.jsonPrimitive.content.replace(
                                "_",
                                " "
                            ))
                        }"
                    } else null
                }
            } ?: emptyList()
        }

        /**
         * Produces, for example, "Validation Failed. Causes: Release tag_name already exists". The
         * causes suffix is omitted when errors is empty.
         */
        override fun toString(): String = buildString {
            append(message)
            if (errors.isNotEmpty()) {
                append(". Causes: ")
                append(errors.joinToString(", "))
            }
        }
    }
}
