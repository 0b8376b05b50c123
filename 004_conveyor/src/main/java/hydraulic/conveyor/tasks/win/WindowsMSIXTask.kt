/*
 * Builds an MSIX package for one CPU architecture from the Windows app task's output, with an
 * update-check stub executable added to the package root. Constructor inputs and lazy properties
 * produce the file names, the split of entry points into Start Menu and other launchers, and
 * whether the package family name differs from the previously downloaded metadata.
 * populateMetadata writes those identity values back so the next release can compare against them.
 * getCacheKey renders the settings and the full manifest into text, so any change to them gives a
 * new key. build rejects a clashing user file, generates and optionally signs the stub, then gives
 * the manifest, MIME map, stub and resources to MSIXBuilder, which writes the file named by
 * fileName.
 */
package hydraulic.conveyor.tasks.win

import com.typesafe.config.Config
import com.typesafe.config.ConfigValueFactory

import dev.hydraulic.types.machines.CPUArchitecture

import hydraulic.config.ConfigUtilities
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.WindowsMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.tasks.DownloadMetadataTask
import hydraulic.conveyor.win.MSIXBuilder
import hydraulic.conveyor.win.MSIXManifestRenderer
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.conveyor.win.WindowsKeys
import hydraulic.conveyor.win.WindowsSigner
import hydraulic.conveyor.win.addResources
import hydraulic.conveyor.win.generateMSIXStub
import hydraulic.conveyor.win.microsoftName
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError

import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

import kotlin.io.path.relativeTo

import org.tinylog.kotlin.Logger

/**
 * Also implements CanRequireSigningKey; taskUnavailability below reports the task as unavailable
 * when signing is switched off or the key file is not found.
 */
@WindowsMachineScope
class WindowsMSIXTask(
    build: ConveyorBuild,
    appConfig: AppConfig,
    private val windowsConfig: WindowsConfig,
    private val windowsApp: WindowsAppTask,
    private val windowsIcon: WindowsIconTask,
    val cpu: CPUArchitecture,
    private val keys: WindowsKeys,
    private val msixPackageIdentity: MSIXPackageIdentity,
    private val metadataTask: DownloadMetadataTask,
    private val signer: WindowsSigner,
) : CachedTreeTask(build, cacheVersion = 30), CanRequireSigningKey {
    companion object {
        const val UPDATE_CHECK_EXE_NAME = "updatecheck.exe"
    }

    private val compatLevel = appConfig.compatibilityLevel

    inner class ExeSet {
        // Only the single primary GUI entry point goes into the Start Menu; all other entry points are kept apart.
        val startMenuEntryPoints: Set<String>
        val nonStartMenuEntryPoints: Set<String>

        /**
         * single throws unless exactly one entry point is the primary GUI one. Paths are made
         * relative to the app root, so root/bin/App.exe becomes bin/App.exe. Sorted sets keep a
         * stable launcher order in the manifest and cache key.
         */
        init {
            (windowsApp.result).run {
                startMenuEntryPoints =
                    entryPoints
                        .single { ep -> ep.primaryGUIEntryPoint }
                        .let { ep -> ep.entryPointPath.relativeTo(root).toString() }
                        .let { sortedSetOf(it) }
                nonStartMenuEntryPoints =
                    entryPoints
                        .filter { ep -> !ep.primaryGUIEntryPoint }
                        .map { ep -> ep.entryPointPath.relativeTo(root).toString() }
                        .toSortedSet()
            }
        }
    }

    /**
     * Created on first access, so windowsApp.result is read only when the manifest, stub or cache
     * key needs the entry points, not when this task is constructed.
     */
    val exes by lazy { ExeSet() }

    /**
     * Set only for self-signed configurations; the stub receives an empty string when this is
     * null.
     */
    val selfSignedCertificateFile: String? =
        if (windowsConfig.isSelfSigned) {
            appConfig.fsname + ".crt"
        } else {
            null
        }

    private val urlSchemes = appConfig.urlSchemes

    private val siteURL = appConfig.site.baseURL
    private val appDisplayName = appConfig.displayName
    private val appInstallerFileBaseName = appConfig.fsname
    /**
     * The explicit config flag wins; if it is unset, the suffix follows whether the family name
     * changed. For example, fsname "app" with publisher ID "xyz" gives "app-xyz.appinstaller" when
     * the suffix applies, otherwise "app.appinstaller".
     */
    val appInstallerFileName by lazy {
        val publisherIdSuffix =
            if (windowsConfig.manifests.msix.appendPublisherIdToAppinstaller ?: packageFamilyNameChangedEntryValue) {
                "-${msixPackageIdentity.publisherId}"
            } else {
                ""
            }
        "$appInstallerFileBaseName$publisherIdSuffix.appinstaller"
    }
    val appInstallerFileURL by lazy { appConfig.site.packagesDirectoryURL(appInstallerFileName) }
    val exeInstallerFileName = appConfig.fsname + ".exe"

    /**
     * True if the previous metadata already carried the changed flag or its stored family name
     * differs from the current one; false when there is no previous metadata. Because
     * populateMetadata writes this value back, once it is true it stays true in later releases
     * even after the stored name matches again.
     */
    private val packageFamilyNameChangedEntryValue by lazy {
        metadataTask.ignoringKnownCornerCases?.let { prevMetadata ->
            prevMetadata
                .getProperty(PACKAGE_FAMILY_NAME_CHANGED_ENTRY)
                ?.toBoolean() == true ||
                packageFamilyNameChanged(prevMetadata)
        } ?: false
    }

    /**
     * For example, fsname "app", version "1.2" and revision 3 give "app-1.2-3.<arch>.msix"; with
     * revision 0 the revision part is dropped.
     */
    val fileName =
        (
            if (appConfig.revision > 0) {
                "${appConfig.fsname}-${appConfig.version}-${appConfig.revision}"
            } else {
                "${appConfig.fsname}-${appConfig.version}"
            }
        ) + "." + cpu.microsoftName + ".msix"

    /**
     * Checked in order, so a disabled signing setting is reported ahead of a missing key file.
     */
    override val taskUnavailability: BuildTask.Unavailable? get() =
        when {
            !windowsConfig.sign -> BuildTask.DisabledByConfiguration("app.windows.sign")
            !keys.hasKeyQuickCheck -> BuildTask.Unavailable("Key/certificate file not found.")
            else -> null
        }

    fun previousPackageFamilyName(metadata: Properties): String? =
        metadata.getProperty(
            PACKAGE_FAMILY_NAME_ENTRY,
        )

    fun previousPublisher(metadata: Properties): String? = metadata.getProperty(PUBLISHER_ENTRY)

    /**
     * Returns false when no family name was stored, so a first release is never treated as a
     * change.
     */
    fun packageFamilyNameChanged(metadata: Properties): Boolean =
        previousPackageFamilyName(metadata)?.let { it != msixPackageIdentity.packageFamilyName } ?: false

    /**
     * Typesafe Config values are immutable, so each withValue returns a new Config and the caller
     * must use the returned object.
     */
    fun populateMetadata(metadata: Config) =
        metadata
            .withValue(
                PACKAGE_FAMILY_NAME_ENTRY,
                ConfigValueFactory.fromAnyRef(msixPackageIdentity.packageFamilyName),
            )
            .withValue(
                PACKAGE_FAMILY_NAME_CHANGED_ENTRY,
                ConfigValueFactory.fromAnyRef(packageFamilyNameChangedEntryValue),
            )
            .withValue(
                PUBLISHER_ENTRY,
                ConfigValueFactory.fromAnyRef(msixPackageIdentity.publisher),
            )

    private val mimeMap: Config
        get() = windowsConfig.manifests.msix.mimeTypes

    /**
     * Rendered again on each access; getCacheKey and build both read it, so the warning below can
     * be logged more than once per build.
     */
    private val manifest: String
        get() {
            // JVM apps get the temp dir excluded from FS virtualization, as it breaks UNIX domain sockets used by NIO.
            val appCalledPathsToExclude =
                when {
                    // Applies only to JVM apps at compatibility level 8 or above; other apps
                    // exclude no paths.
                    windowsApp.isJVMApp && compatLevel >= 8 -> {
                        Logger.warn(
                            "Automatically excluding LocalAppData\\Temp from " +
                                "Windows FS virtualization to work around a JDK/Windows kernel interaction bug related to UNIX domain " +
                                "sockets and the NIO networking stack. Please contact support if you have questions about this.",
                        )
                        listOf("LocalAppData\\Temp")
                    }
                    else -> emptyList()
                }
            return MSIXManifestRenderer(
                windowsConfig.manifests.msix,
                windowsConfig.manifests.validate,
                windowsConfig.startOnLogin,
                urlSchemes,
                windowsConfig.fileAssociations,
                appCalledPathsToExclude,
            ).render(
                msixPackageIdentity.x500Principal(),
                when {
                    // With aggressive updates or the escape hatch, the single Start Menu launcher
                    // is the stub. Its third argument comes from the primary entry point's file
                    // name, lowercased with spaces turned into hyphens, so "bin/My App.exe" gives
                    // "my-app.exe". Non-Start-Menu entry points are added as launchers with false
                    // in both branches.
                    windowsConfig.updates?.aggressive == true ||
                        windowsConfig.manifests.msix.useUpdateEscapeHatch
                    -> // The Start Menu entry launches the update check stub, which then starts the app.
                        listOf(
                            MSIXManifestRenderer.Launcher(
                                UPDATE_CHECK_EXE_NAME,
                                true,
                                exes.startMenuEntryPoints.single().substringAfterLast('/')
                                    .substringAfterLast('\\').lowercase()
                                    .replace(' ', '-'),
                            ),
                        )
                    else ->
                        exes.startMenuEntryPoints.map { exe ->
                            MSIXManifestRenderer.Launcher(exe, true)
                        }
                } + exes.nonStartMenuEntryPoints.map { exe ->
                    MSIXManifestRenderer.Launcher(exe, false)
                },
            )
        }

    /**
     * Includes the rendered manifest and the flattened MIME map, so a change to either produces a
     * different key.
     */
    override fun getCacheKey(): String {
        // Shadows the field with a comma-joined string for the text below.
        val urlSchemes = urlSchemes.joinToString()

        return """
            Package for CPU architecture ${cpu}
            
            File name: $fileName
            AppInstaller file name: $appInstallerFileName
            Start at login: ${windowsConfig.startOnLogin}
            URL Schemes: $urlSchemes
            File associations: ${windowsConfig.fileAssociations}
            Site URL: $siteURL
            Aggressive updates: ${windowsConfig.updates?.aggressive ?: false}
            Update escape hatch: ${windowsConfig.manifests.msix.useUpdateEscapeHatch}
            
            ## Signing
            
            With certificate: ${keys.signingKey?.certificatesFingerprint ?: "(none)"}
            Timestamping with: ${windowsConfig.timestampingServer}
            Display name: $appDisplayName
             
            ## Manifest
            
            $manifest
            
            ## MIME types
            
            ${ConfigUtilities.renderToFlatProperties(mimeMap)}
        """.trimIndent()
    }

    /**
     * Points at the .msix file inside the task's output directory rather than at the directory
     * itself.
     */
    override val pathToGet: Path get() = super.pathToGet.resolve(fileName)

    override fun build(shell: Shell) {
        // The update check stub is added to the package root, so the app must not ship a file of the same name.
        val updateCheckExePath = shell.dir().resolve(UPDATE_CHECK_EXE_NAME)

        // Checks the app root for a file with the stub's name before anything is written, so the
        // build fails early with a user-facing message.
        windowsApp.result.run {
            val clashingUserFile = root.resolve(updateCheckExePath.fileName)
            UserError.verify(
                Files.notExists(clashingUserFile),
                "You may not include a file called $UPDATE_CHECK_EXE_NAME in your package, because that file is created by Conveyor.",
            )
        }
        // The stub has to exist in the working directory before the builder is given its path
        // below.
        writeMSIXStub(updateCheckExePath)

        val builder = MSIXBuilder(windowsApp.result.root)
        builder.setManifest(manifest)
        // Without a signing key, the package is built unsigned.
        if (keys.signingKey != null) {
            builder.setSigner(signer)
        }
        builder.setMimeMap(mimeMap)
        builder.additionalFilesForRoot.add(MSIXBuilder.FileEntry(updateCheckExePath))
        // builder.build runs in the callback given to addResources, after the builder, MSIX
        // config, icons and working directory have been handed over.
        addResources(
            builder,
            windowsConfig.manifests.msix,
            windowsIcon.resolved,
            shell.dir(),
        ) {
            builder.build(shell.dir().resolve(fileName))
        }
    }

    private fun writeMSIXStub(updateCheckExePath: Path) {
        // The escape hatch requires an HTTPS base URL; this check runs before any icon is looked
        // at or any stub is generated.
        UserError.verify(
            !windowsConfig.manifests.msix.useUpdateEscapeHatch || siteURL.scheme == "https",
            """The update escape hatch can only be used with HTTPS download sites. Please either modify your `app.site.base-url` to use HTTPS or set `app.windows.manifests.msix.use-update-escape-hatch` to false.""",
        )

        val icons = windowsIcon.resolved
        // singleOrNull returns null for no match and for duplicates, so two 256-pixel icons fail
        // this check just as missing ones do.
        val square44x44Logo = UserError.verifyNotNull(icons.singleOrNull { it.size == 256 }, "You must have a 256x256 icon image.")
        val square150x150Logo = UserError.verifyNotNull(icons.singleOrNull { it.size == 512 }, "You must have a 512x512 icon image.")

        Logger.debug { "Generating MSIX stub for $appInstallerFileName with identity name ${msixPackageIdentity.identityName}" }
        val iconPaths = listOf(square44x44Logo.path, square150x150Logo.path)
        generateMSIXStub(
            updateCheckExePath,
            iconPaths,
            siteURL,
            appInstallerFileName,
            msixPackageIdentity,
            windowsIcon.result,
            exes.startMenuEntryPoints.single(),
            selfSignedCertificateFile ?: "",
            exeInstallerFileName,
            appDisplayName,
            windowsConfig.updates,
            windowsConfig.manifests.msix.useUpdateEscapeHatch,
        )

        // Mirrors the package signing: the stub is signed only when a signing key is present.
        if (keys.signingKey != null) {
            Logger.debug { "Signing MSIX stub" }
            signer.sign(updateCheckExePath)
        }
    }
}

/**
 * These keys are read from the previous Properties and written into the new Config, so both sides
 * must use the same names.
 */
private const val PACKAGE_FAMILY_NAME_ENTRY = "windows.package-family-name"

private const val PUBLISHER_ENTRY = "windows.publisher"

private const val PACKAGE_FAMILY_NAME_CHANGED_ENTRY = "internal.windows.package-family-name-changed"
