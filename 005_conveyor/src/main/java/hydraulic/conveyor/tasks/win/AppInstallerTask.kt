/*
 * Builds the Windows AppInstaller output tree. It copies the MSIX task's result and writes an
 * AppInstaller XML file that points at the package on the site. It then renames the update check
 * stub to the app's executable name. For self-signed configurations it also writes the certificate
 * and a PowerShell install script filled in from a bundled template. The cache key embeds the
 * fully rendered XML and script, so any input that changes either text invalidates the cached
 * tree.
 */
package hydraulic.conveyor.tasks.win

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.WindowsMachineScope
import hydraulic.conveyor.app.powerShellQuoteAndEscape
import hydraulic.conveyor.app.xmlEscape
import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.conveyor.win.WindowsKeys
import hydraulic.conveyor.win.microsoftName
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.text.splitToLineList
import hydraulic.shell.Shell
import kotlin.io.path.div
import kotlin.io.path.writeText
import org.tinylog.kotlin.Logger

@WindowsMachineScope
class AppInstallerTask(
    build: ConveyorBuild,
    appConfig:AppConfig,
    private val windowsConfig:WindowsConfig,
    private val keys: WindowsKeys,
    val msix: WindowsMSIXTask,
    private val msixPackageIdentity: MSIXPackageIdentity
): CachedTreeTask(build, 3) {
    private val selfSignedCertificateFile = msix.selfSignedCertificateFile
    val powerShellFile = if (windowsConfig.isSelfSigned) "install.ps1" else null
    /**
     * The template is read from a classpath resource next to this class, and only for self-signed
     * configs; the non-null assertion fails construction if the resource is absent.
     */
    private val powerShellTemplate: String? = powerShellFile?.let {
        AppInstallerTask::class.java.getResourceAsStream(it)!!.use { stream -> stream.bufferedReader().readText() }
    }
    private val appInstallerFileURL get() = msix.appInstallerFileURL
    private val appInstallerFileName get() = msix.appInstallerFileName
    private val compatibilityLevel = appConfig.compatibilityLevel
    private val packageURL = appConfig.site.packagesDirectoryURL(msix.fileName)
    private val siteURL = appConfig.site.baseURL
    private val fsname = appConfig.fsname
    private val key: X509SigningKey? get() = keys.signingKey

    val exeName = appConfig.fsname + ".exe"

    /**
     * Embedding the rendered outputs rather than only their inputs means changes to versions,
     * identity, site URLs or update settings all alter the key.
     */
    override fun getCacheKey(): String = """
            URL: $appInstallerFileURL
            AppInstaller file name: $appInstallerFileName
            Certificate: ${key?.certificatesFingerprint ?: "<none>"}
            Compatibility level: $compatibilityLevel
            FSName: $fsname
            
            ## AppInstaller XML
            
            ${renderAppInstallerXML()}
            
            ## PowerShell script
            
            ${renderPowerShellScript() ?: "<not self signed>"}
        """.trimIndent()

    override fun build(shell: Shell) {
        with(shell) {
            // Copying the MSIX result first puts updatecheck.exe into the working directory, which
            // the rename at the end depends on.
            cp(msix.result, ".")
            val text = renderAppInstallerXML()
            Logger.debug { "AppInstaller XML:\n$text" }
            (dir() / appInstallerFileName).writeText(text)
            maybeWriteSelfSigningFiles(shell)
            mv("updatecheck.exe" , exeName)
        }
    }

    private fun maybeWriteSelfSigningFiles(shell: Shell) {
        val key = key
        // Both conditions are required: a self-signed config with no signing key writes neither
        // the certificate nor the script.
        if (windowsConfig.isSelfSigned && key != null) {
            val certFileName = checkNotNull(selfSignedCertificateFile)
            val powerShellFileName = checkNotNull(powerShellFile)
            Logger.debug { "Written self signed certificate to $certFileName" }
            // single() throws unless the chain holds exactly one certificate; its encoded bytes
            // are written as the certificate file.
            val encodedCert = key.certificates.single().encoded
            shell.write(certFileName, encodedCert)
            val scriptText = renderPowerShellScript()!!
            shell.write(powerShellFileName, scriptText)
        }
    }

    private fun renderAppInstallerXML(): String {
        val updates = windowsConfig.updates
        val updateSettingsText = if (updates != null) buildString {
            val hoursBetweenChecks = updates.launchCheckFrequency
            val updatesBlockActivation = updates.blockStart
            appendLine("""<UpdateSettings>""")
            // With aggressive updates the Start Menu runs the update check stub, which checks at every
            // launch, so the on-launch check is left out.
            if (hoursBetweenChecks != null && !updates.aggressive) {
                // Only emitted when a check interval is set; the prompt is always disabled.
                appendLine("""    <OnLaunch HoursBetweenUpdateChecks="$hoursBetweenChecks" ShowPrompt="false" UpdateBlocksActivation="$updatesBlockActivation"/>""")
            }
            // Automatic background task should always be enabled.
            appendLine("""    <AutomaticBackgroundTask />""")

            // Compatibility levels below 7 add ForceUpdateFromAnyVersion.
            if (compatibilityLevel < 7)
                appendLine("""    <ForceUpdateFromAnyVersion>true</ForceUpdateFromAnyVersion>""")
            append("""</UpdateSettings>""")
        } else ""
        val mainPackageText = """
            <MainPackage
                    Name="${msixPackageIdentity.identityName}"
                    Publisher="${msixPackageIdentity.publisher.xmlEscape()}"
                    Version="${windowsConfig.manifests.msix.versionQuad}"
                    ProcessorArchitecture="${msix.cpu.microsoftName}"
                    Uri="$packageURL" />
            """.trimIndent() + "\n"
        // The three %s slots receive the AppInstaller URL, the indented MainPackage element and
        // the indented update settings, in that order.
        val xml = """
            <?xml version="1.0" encoding="utf-8"?>
            <AppInstaller xmlns="http://schemas.microsoft.com/appx/appinstaller/2018" Version="${windowsConfig.manifests.msix.versionQuad}" Uri="%s">
            %s

            %s
            </AppInstaller>
        """.trimIndent().format(appInstallerFileURL, mainPackageText.prependIndent("    "), updateSettingsText.prependIndent("    "))
        // Pad the file with spaces to a size of 4098 bytes.
        val padding = 4098 - xml.toByteArray().size
        // Spaces are one byte each, so a 3000-byte XML gets 1098 spaces and ends at exactly 4098
        // bytes; XML longer than 4098 bytes gives a negative count, which repeat rejects with an
        // exception.
        return xml + " ".repeat(padding)
    }

    private fun renderPowerShellScript(): String? {
        if (powerShellTemplate == null) return null
        val lines = powerShellTemplate.splitToLineList().toMutableList()

        // Markers are found by exact whole-line match against the template.
        val varsStart = lines.indexOf("# BEGIN VARS")
        val varsEnd = lines.indexOf("# END VARS")
        val varsMap = mapOf(
                "CertName" to msixPackageIdentity.publisher.powerShellQuoteAndEscape(),
                "FSName" to fsname,
                "PackageName" to msixPackageIdentity.identityName,
                "Site" to siteURL.toString().trimEnd { it == '/' },
                "AppInstallerFile" to appInstallerFileName
        )
        // Each entry becomes a line like $FSName = "value"; only CertName passes through
        // PowerShell escaping.
        val varsAsText: (Map.Entry<String, String>) -> String = { "\$${it.key} = \"${it.value}\"" }
        // Removes the block including both marker lines, e.g. markers at 3 and 6 remove four
        // lines, then inserts all variables as one CRLF-joined element at the same index.
        if (varsStart <= varsEnd) repeat(varsEnd - varsStart + 1) { lines.removeAt(varsStart) }
        lines.add(varsStart, varsMap.entries.joinToLines(separator = "\r\n", transform = varsAsText))

        val launchStart = lines.indexOf("# BEGIN LAUNCH")
        val launchEnd = lines.indexOf("# END LAUNCH")
        if (launchStart <= launchEnd) repeat(launchEnd - launchStart + 1) { lines.removeAt(launchStart) }
        // A launch line is inserted only when there is exactly one Start Menu entry point;
        // otherwise the launch block is simply removed.
        val start = msix.exes.startMenuEntryPoints.singleOrNull()
        if (start != null) lines.add(launchStart, "start \"${msixPackageIdentity.startURL}\"")

        // Lines are rejoined with CRLF, Windows line endings, and surrounding whitespace is
        // trimmed.
        return lines.joinToLines(separator = "\r\n").trim()
    }
}
