package hydraulic.conveyor.win

import hydraulic.conveyor.app.xmlEscape
import hydraulic.conveyor.config.views.FileAssociation
import hydraulic.conveyor.config.views.MSIXConfig
import javax.security.auth.x500.X500Principal

/**
 * Renders the AppxManifest.xml of an MSIX package from the `app.windows.manifests.msix` config, and
 * checks it against the manifest schemas when [validate] is set. [extraExclusions] are folders
 * (e.g. `LocalAppData\Temp`) kept out of file system write virtualization besides the configured ones.
 */
class MSIXManifestRenderer(
    private val msix: MSIXConfig,
    private val validate: Boolean,
    private val startOnLogin: Boolean,
    private val urlSchemes: List<String>,
    private val fileAssociations: List<FileAssociation>,
    private val extraExclusions: List<String>,
) {
    /**
     * A program of the package: [exe] relative to the package root, listed in the Start Menu if
     * [startMenu]. A launcher with an [updateCheckTag] is the update check stub, given the tag as its argument.
     */
    data class Launcher(val exe: String, val startMenu: Boolean, val updateCheckTag: String? = null)

    /** The manifest for a package signed by [publisher], whose first Start Menu launcher is the main application. */
    fun render(publisher: X500Principal, launchers: List<Launcher>): String {
        val main = launchers.first { it.startMenu }
        val exclusions = msix.virtualization?.excludedDirectories.orEmpty() + extraExclusions
        val xml = buildString {
            appendLine("""<?xml version="1.0" encoding="utf-8"?>""")
            append("""<Package xmlns="http://schemas.microsoft.com/appx/manifest/foundation/windows10"""")
            for ((prefix, uri) in msix.namespaces) append(""" xmlns:$prefix="${uri.xmlEscape()}"""")
            if (msix.ignorableNamespaces.isNotEmpty()) append(""" IgnorableNamespaces="${msix.ignorableNamespaces.joinToString(" ")}"""")
            appendLine(">")
            appendLine("""  <Identity Name="${msix.identityName.xmlEscape()}" Publisher="${MSIXPackageIdentity.formatX500NameForWindows(publisher).xmlEscape()}" Version="${msix.versionQuad.xmlEscape()}" ProcessorArchitecture="${msix.cpu?.microsoftName ?: "neutral"}"/>""")
            appendLine("  <Properties>")
            appendLine("    <DisplayName>${msix.displayName.xmlEscape()}</DisplayName>")
            appendLine("    <PublisherDisplayName>${(msix.vendor ?: msix.displayName).xmlEscape()}</PublisherDisplayName>")
            msix.description?.let { appendLine("    <Description>${it.xmlEscape()}</Description>") }
            appendLine("""    <Logo>Assets\StoreLogo.png</Logo>""")
            if (exclusions.isNotEmpty()) {
                appendLine("    <virtualization:FileSystemWriteVirtualization><virtualization:ExcludedDirectories>")
                // The first folder is a known folder, e.g. LocalAppData\Temp gives $(KnownFolder:LocalAppData)\Temp.
                for (dir in exclusions) {
                    val path = "$(KnownFolder:${dir.substringBefore('\\')})" + dir.substringAfter('\\', "").let { if (it.isEmpty()) it else "\\$it" }
                    appendLine("      <virtualization:ExcludedDirectory>${path.xmlEscape()}</virtualization:ExcludedDirectory>")
                }
                appendLine("    </virtualization:ExcludedDirectories></virtualization:FileSystemWriteVirtualization>")
            }
            msix.additionalPropertiesXML?.let { appendLine(it.prependIndent("    ")) }
            appendLine("  </Properties>")
            appendLine("  <Resources>")
            for (language in msix.languages) appendLine("""    <Resource Language="${language.xmlEscape()}"/>""")
            appendLine("  </Resources>")
            appendLine("  <Dependencies>")
            appendLine("""    <TargetDeviceFamily Name="Windows.Desktop" MinVersion="${msix.minVersion.xmlEscape()}" MaxVersionTested="${msix.maxVersionTested.xmlEscape()}"/>""")
            if (msix.dependencies.isNotBlank()) appendLine(msix.dependencies.prependIndent("    "))
            appendLine("  </Dependencies>")
            appendLine("  <Capabilities>")
            for (capability in msix.capabilities) {
                val prefix = if (':' in capability) capability.substringBefore(':') + ":" else ""
                appendLine("""    <${prefix}Capability Name="${capability.substringAfter(':').xmlEscape()}"/>""")
            }
            appendLine("  </Capabilities>")
            appendLine("  <Applications>")
            for (launcher in launchers) appendApplication(launcher, launcher === main)
            appendLine("  </Applications>")
            appendLine("</Package>")
        }
        return if (validate) validateMSIXManifest(xml) else xml
    }

    private fun StringBuilder.appendApplication(launcher: Launcher, main: Boolean) {
        val exe = launcher.exe.replace('/', '\\').xmlEscape()
        val id = if (main) msix.applicationId else
            "App" + launcher.exe.substringAfterLast('/').substringAfterLast('\\').substringBeforeLast('.').filter { it.isLetterOrDigit() }
        val parameters = launcher.updateCheckTag?.let { """ uap10:Parameters="${it.xmlEscape()}"""" } ?: ""
        appendLine("""    <Application Id="${id.xmlEscape()}" Executable="$exe" EntryPoint="Windows.FullTrustApplication"$parameters>""")
        val name = msix.displayName.xmlEscape()
        val listed = if (launcher.startMenu) "" else """ AppListEntry="none""""
        appendLine("""      <uap:VisualElements DisplayName="$name" Description="${(msix.description ?: msix.displayName).xmlEscape()}" BackgroundColor="${msix.backgroundColor.xmlEscape()}" Square150x150Logo="Assets\Square150x150Logo.png" Square44x44Logo="Assets\Square44x44Logo.png"$listed/>""")
        val extensions = if (!main) "" else buildString {
            if (startOnLogin)
                appendLine("""<desktop:Extension Category="windows.startupTask" Executable="$exe" EntryPoint="Windows.FullTrustApplication"><desktop:StartupTask TaskId="StartOnLogin" Enabled="true" DisplayName="$name"/></desktop:Extension>""")
            for (scheme in urlSchemes)
                appendLine("""<uap:Extension Category="windows.protocol"><uap:Protocol Name="${scheme.lowercase().xmlEscape()}"/></uap:Extension>""")
            for (association in fileAssociations.filter { it.extensions.isNotEmpty() }) {
                val type = association.mimeType?.let { """ ContentType="${it.xmlEscape()}"""" } ?: ""
                appendLine("""<uap:Extension Category="windows.fileTypeAssociation"><uap:FileTypeAssociation Name="${association.extensions.first().lowercase().xmlEscape()}"><uap:SupportedFileTypes>""")
                for (extension in association.extensions) appendLine("""  <uap:FileType$type>.${extension.lowercase().xmlEscape()}</uap:FileType>""")
                appendLine("</uap:SupportedFileTypes></uap:FileTypeAssociation></uap:Extension>")
            }
            msix.extensionsXML?.let { appendLine(it) }
        }
        if (extensions.isNotEmpty()) appendLine("      <Extensions>\n${extensions.trimEnd().prependIndent("        ")}\n      </Extensions>")
        appendLine("    </Application>")
    }
}
