/*
 * Assembles the download site for a release. It copies every available platform artifact into the
 * output directory, then builds download links against the site base URL, writes an optional Mac
 * launch script and a metadata.properties file, and renders the download page with a logo. The
 * platform tasks are looked up per machine and may be absent, so every use of them is
 * null-guarded. The cache key gathers the configuration and a hash of the built-in template, so a
 * change to any of them forces a rebuild. Links must be collected and the logo chosen before the
 * page is generated.
 */
package hydraulic.conveyor.tasks

import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigValueType
import dev.hydraulic.types.machines.Machine
import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorApplication
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.SiteScope
import hydraulic.conveyor.config.models.findNearestSize
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.SiteConfig
import hydraulic.conveyor.tasks.linux.AptRepositoryTask
import hydraulic.conveyor.tasks.mac.SparkleAppCastTask
import hydraulic.conveyor.tasks.win.AppInstallerTask
import hydraulic.conveyor.tasks.win.WindowsSiteCheckTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.kotlin.utils.copyResourceTo
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.shell.Shell
import hydraulic.utils.grabbag.unreachable
import hydraulic.utils.grabbag.xxhash64
import java.net.URI
import java.util.Properties
import kotlin.io.path.bufferedWriter
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.writeText
import org.tinylog.kotlin.Logger

/**
 * Produces the site tree that is cached under the key from getCacheKey, writing into the shell's
 * directory in build.
 */
@SiteScope
class SiteTask(
    private val build: ConveyorBuild,
    private val appConfig: AppConfig,
    conveyorBuild: ConveyorBuild,
    private val siteIcons: SiteLogoTask
) : CachedTreeTask(build, 6) {

    /**
     * Imports the user's own site input files into a tree. It turns off zeroImportsAreAnError so
     * that input patterns matching nothing leave an empty result instead of failing.
     */
    inner class SiteInputsTask(private val appConfig: AppConfig) : ConveyorLayoutTreeTask(build, 2) {
        override fun calculateImports() {
            zeroImportsAreAnError = false
            importFromInputDefinitions(appConfig.site.inputs)
        }
    }
    /**
     * Null when no site inputs are configured. In that case build skips both the copy of the
     * inputs and the template lookup.
     */
    private val siteInputs: SiteInputsTask? = if (appConfig.site.inputs.isNotEmpty()) SiteInputsTask(appConfig) else null

    @OptionalDependency private var windowsZipTask: WindowsZipTask? = conveyorBuild.objectForMachine(Machine.WINDOWS_AMD64, WindowsZipTask::class)
    @OptionalDependency private var windowsSiteCheckTask: WindowsSiteCheckTask? = conveyorBuild.objectForMachine(Machine.WINDOWS_AMD64, WindowsSiteCheckTask::class)
    @OptionalDependency private var linuxTarballTask: LinuxTarballTask? = conveyorBuild.objectForMachine(Machine.LINUX_AMD64, LinuxTarballTask::class)
    @OptionalDependency private var aptTask: AptRepositoryTask? = conveyorBuild.objectForMachine(Machine.LINUX_AMD64, AptRepositoryTask::class)
    @OptionalDependency private var appInstaller: AppInstallerTask? = conveyorBuild.objectForMachine(Machine.WINDOWS_AMD64, AppInstallerTask::class)
    @OptionalDependency private var sparkleIntel: SparkleAppCastTask? = conveyorBuild.objectForMachine(Machine.MACOS_AMD64, SparkleAppCastTask::class)
    /**
     * Together with sparkleIntel, this decides taskUnavailability and whether the Mac launch
     * script is written.
     */
    @OptionalDependency private var sparkleArm: SparkleAppCastTask? = conveyorBuild.objectForMachine(Machine.MACOS_AARCH64, SparkleAppCastTask::class)

    private val siteURL: URI = appConfig.site.baseURL
    private val siteLanguages = appConfig.site.languages
    /**
     * Null when there is no Windows config; the cache key then shows "<n/a>".
     */
    private val isWindowsSelfSigned = appConfig.windows?.isSelfSigned
    private val appDisplayName = appConfig.displayName
    private val appVersion = appConfig.version
    private val isApache = appConfig.site.webServer == SiteConfig.WebServer.APACHE2
    /**
     * Base page parameters, with no links and no logo yet; build fills both in through copy().
     * Only Apache gets the configured languages, because only the multi-language output needs
     * MultiViews; every other server gets just "en".
     */
    private val params = DownloadPageParams(
        appDisplayName,
        appVersion,
        downloadURLs = emptyMap(),
        logo = null,
        logoSize = 0,
        languageCodes = if (isApache) appConfig.site.languages else listOf("en"),
        siteURL,
        extraHeaderHTMLRaw = appConfig.site.extraHeaderHTML,
        generatorName = ConveyorApplication.metadata.displayName + ": " + ConveyorApplication.metadata.version
    )

    /**
     * Any reason from super wins. Otherwise a build with sparkleArm present and sparkleIntel null
     * is refused, while Intel-only and dual-architecture builds pass.
     */
    override val taskUnavailability: BuildTask.Unavailable? get() {
        var taskUnavailability = super.taskUnavailability
        if (taskUnavailability == null) {
            taskUnavailability = if (sparkleArm != null && sparkleIntel == null)
                BuildTask.Unavailable("You requested a build for Apple Silicon but not Intel Macs, which is currently unsupported (and a bad idea anyway).")
            else null
        }
        return taskUnavailability
    }

    // Put the built in download.html template in the key, so Conveyor will rebuild the site if the
    // template itself changes.
    private fun getDownloadTemplateFingerprint(): String =
        xxhash64(javaClass.getResourceAsStream("download.html")!!.use { it.readBytes() }).toString(16)

    /**
     * Any change to these lines changes the key. Each export key renders as "key = unwrapped
     * value", and the extra header block is appended only when it is not blank.
     */
    override fun getCacheKey() = """
        URL: $siteURL
        Web server: ${appConfig.site.webServer.name}
        Download page params: $params
        Version: ${appConfig.version}        
        Export keys: ${appConfig.site.exportKeys.joinToString { "$it = ${appConfig.outerConfig.getValue(it).unwrapped()}" }}
        Built-in HTML template: ${getDownloadTemplateFingerprint()}
        Windows is self signed: ${isWindowsSelfSigned ?: "<n/a>"}
        Mac is self signed: ${appConfig.mac?.isSelfSigned ?: "<n/a>"}
        
        ${if (appConfig.site.extraHeaderHTML.isNotBlank()) "## Extra header HTML\n\n${appConfig.site.extraHeaderHTML}" else ""}
    """.trimIndent()

    override fun build(shell: Shell) {
        val path = shell.dir()
        // listOfNotNull drops absent tasks, and each remaining task's pathToGet is copied into the
        // site directory.
        val tasks = listOfNotNull(sparkleIntel, sparkleArm, appInstaller, aptTask, windowsZipTask, linuxTarballTask)
        for (task in tasks)
            shell.cp(task.pathToGet, path)

        // With no languages the site holds only the copied artifacts: no inputs, links, script,
        // metadata or page.
        if (siteLanguages.isEmpty())
            return

        // Copy site inputs if any were specified.
        siteInputs?.result?.let {
            shell.cp(it, ".")
        }

        // Use the download.html from the site inputs if there is one.
        val downloadHtml = siteInputs?.result?.takeIf { shell.div(it,"download.html").exists() }
        val generator = DownloadPageGenerator(downloadHtml)

        // Create download links.
        val downloads = mutableMapOf<String, DownloadPageParams.Download>()
        // The map keys name the links the page template uses. appInstallerFileURL is already a
        // full URL; if it is absolute, URI.resolve returns it unchanged.
        appInstaller?.let { task ->
            putDownload(downloads, "appinstaller", task.msix.appInstallerFileURL.toString())
            putDownload(downloads, "msix", task.msix.fileName)
            putDownload(downloads, "exe", task.exeName)
        }
        windowsZipTask?.let { task ->
            putDownload(downloads, "winzip", task.fileName)
        }
        aptTask?.let { task ->
            putDownload(downloads, "debian", task.pathToDeb)
        }
        linuxTarballTask?.let { task ->
            putDownload(downloads, "tarball", task.fileName)
        }
        sparkleIntel?.let { task ->
            putDownload(downloads, "macAmd64", task.zipTask.result.fileName.toString())
        }
        sparkleArm?.let { task ->
            putDownload(downloads, "macAarch64", task.zipTask.result.fileName.toString())
        }
        // Only a site with a Mac build gets the script: without one it would have nothing to download.
        if (appConfig.mac?.isSelfSigned == true && (sparkleIntel != null || sparkleArm != null)) {
            // Customize the shell script with the right download links.
            val macLaunchScriptPath = shell.path("launch.mac")
            copyResourceTo(SiteTask::class.java, "launch.mac.sh", macLaunchScriptPath)
            // Only the three assignment lines are rewritten. For example, with only sparkleIntel
            // present, the amd64 line gets the resolved Intel zip URL and the aarch64 line becomes
            // mac_aarch64_zip_url="". All other lines pass through, and the postfix keeps a
            // trailing newline.
            val replacedScript = shell.readLines(macLaunchScriptPath).map { line ->
                when {
                    line.startsWith("mac_amd64_zip_url=") ->
                        if (sparkleIntel != null) "mac_amd64_zip_url=\"${siteURL.resolve(sparkleIntel!!.zipTask.result.fileName.toString())}\""
                        else "mac_amd64_zip_url=\"\""
                    line.startsWith("mac_aarch64_zip_url=") ->
                        if (sparkleArm != null) "mac_aarch64_zip_url=\"${siteURL.resolve(sparkleArm!!.zipTask.result.fileName.toString())}\""
                        else "mac_aarch64_zip_url=\"\""
                    // The display name is placed inside double quotes exactly as configured.
                    line.startsWith("app_name=") -> "app_name=\"$appDisplayName\""
                    else -> line
                }
            }.joinToLines(postfix = "\n")
            shell.write(macLaunchScriptPath, replacedScript)
            putDownload(downloads, "macScript", macLaunchScriptPath.fileName.toString())
        }

        // Create the Java properties file that records info about this build.
        createRepositoryMetadata(shell)

        // Generate the download page
        generateDownloadPage(shell, generator, copyLogo(shell, params.copy(downloadURLs = downloads)))
    }

    /**
     * Flattens the exported config keys, plus any App Installer identity, into a Java properties
     * file. entrySet yields leaf paths only, so an OBJECT value cannot appear there, and list
     * values stop the build.
     */
    private fun createRepositoryMetadata(shell: Shell) {
        var config = ConfigFactory.empty()
        for (key in appConfig.site.exportKeys)
            config = config.withValue(key, appConfig.outerConfig.getValue(key))
        // The Windows package identity, which the site check of the next release compares against.
        appInstaller?.let { config = it.msix.populateMetadata(config) }
        val props = Properties()
        config.entrySet().forEach { (k, v) ->
            val s = when (v.valueType()) {
                ConfigValueType.OBJECT -> unreachable()
                ConfigValueType.LIST -> TODO("Keys containing lists cannot currently be exported to metadata.properties")
                ConfigValueType.NULL -> "null"
                else -> config.getString(k)
            }
            props[k] = s
        }
        // Each Sparkle task records its known versions under its own metadata key.
        for (task in listOfNotNull(sparkleIntel, sparkleArm))
            props[task.knownVersionsMetadataKey] = task.knownVersions
        shell.path("metadata.properties").bufferedWriter().use { writer ->
            props.store(writer, null)
        }
    }

    /**
     * The generator returns page text keyed by language. A single entry becomes a plain
     * download.html. Several entries become per-language files plus an .htaccess, and check throws
     * IllegalStateException unless the server is Apache.
     */
    private fun generateDownloadPage(shell: Shell, gen: DownloadPageGenerator, params: DownloadPageParams) {
        Logger.debug { "Generating download page with $params" }
        val html = gen.generate(params)
        if (html.size == 1) {
            shell.div(shell.dir(), "download.html").writeText(html.entries.single().value)
        } else {
            PrintUtils.printInfo("Generating a multi-lingual site that requires Apache2 MultiViews. \n" +
                    "To render a regular site with just one language, set site.download-page.languages = [ en ]")

            check(isApache)
            // The user's template came with the site inputs: left there, Apache would serve it instead of the pages.
            shell.div(shell.dir(), "download.html").deleteIfExists()

            for ((lang, value) in html) {
                // A blank language key maps to download.html with no suffix.
                val suffix = if (lang.isNotBlank()) ".$lang" else ""
                shell.div(shell.dir(), "download.html$suffix").writeText(value)
            }
            // English always leads the priority list. For the keys en and de this gives
            // "LanguagePriority en de" and the lines "AddLanguage en .en" and "AddLanguage de
            // .de".
            val nonEnLangs = html.keys.filter { it != "en" }
            val htaccessText = """
                    Options MultiViews
                    LanguagePriority en ${nonEnLangs.joinToString(" ")}
                    ForceLanguagePriority Fallback
                    DirectoryIndex download.html
                """.trimIndent()  + "\n" + html.keys.joinToLines { lang -> "AddLanguage $lang .$lang" }
            shell.div(shell.dir(), ".htaccess").writeText(htaccessText)
        }
    }

    /**
     * Prefers an SVG from the logo task's output and advertises it at size 256. single() throws if
     * there is more than one SVG. Otherwise it takes the resolved PNG nearest to 256 and uses its
     * real size; with no icons at all, the page gets no logo.
     */
    private fun copyLogo(shell: Shell, params: DownloadPageParams): DownloadPageParams {
        val path = siteIcons.result
        Logger.trace { "Site icons are in $path" }

        // If there's an SVG, use it.
        val svgs = path.listDirectoryEntries("*.svg")
        if (svgs.isNotEmpty()) {
            shell.cp(svgs.single(), "./icon.svg")
            return params.copy(logo = "icon.svg", logoSize = 256)
        }

        // Else we fix the path of the PNG it picked.
        val icons = siteIcons.resolved
        if (icons.isEmpty()) return params
        val icon = icons.findNearestSize(256)
        // The chosen PNG may already be the output's icon.png, in which case it is not copied onto
        // itself.
        if (icon.path != shell.div(shell.dir(), "icon.png"))
            shell.cp(icon.path, "icon.png")
        return params.copy(logo = "icon.png", logoSize = icon.size)
    }

    /**
     * Relative names resolve against siteURL by URI rules. A base path of /dl/ plus "app.zip"
     * gives /dl/app.zip, but a base of /dl without the trailing slash gives /app.zip. A repeated
     * key overwrites the earlier link.
     */
    private fun putDownload(downloads: MutableMap<String, DownloadPageParams.Download>, key: String, path: String) {
        val url = siteURL.resolve(path).toString()
        downloads[key] = DownloadPageParams.Download(url)
    }
}
