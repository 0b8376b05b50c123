package hydraulic.conveyor.tasks.win

import com.typesafe.config.Config

import dev.hydraulic.types.machines.CPUArchitecture

import hydraulic.config.ConfigUtilities
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.WindowsMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.win.MSIXBuilder
import hydraulic.conveyor.win.MSIXManifestRenderer
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.conveyor.win.WindowsKeys
import hydraulic.conveyor.win.addResources
import hydraulic.conveyor.win.generateMSIXStub
import hydraulic.conveyor.win.getMicrosoftName
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError

import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

import kotlin.io.path.relativeTo

import net.jsign.AuthenticodeSigner
import net.jsign.Signable

import org.tinylog.kotlin.Logger

@WindowsMachineScope
class WindowsMSIXTask(
    build: ConveyorBuild,
    appConfig: AppConfig,
    private val windowsConfig: WindowsConfig,
    private val windowsApp: WindowsAppTask,
    private val windowsIcon: WindowsIconTask,
    val cpu: CPUArchitecture,
    private val keys: WindowsKeys,
    internal val msixPackageIdentity: MSIXPackageIdentity,
) : CachedTreeTask(build, 11), CanRequireSigningKey {

  companion object {
    const val UPDATE_CHECK_EXE_NAME = "updatecheck.exe"
  }

  private val compatLevel = appConfig.compatibilityLevel

  inner class ExeSet {
    val startMenuEntryPoints : Set<String>
    val nonStartMenuEntryPoints : Set<String>

    init {
        val dir = windowsApp.result
        val entries = dir.entryPoints
        // Exactly one entry point must be the primary GUI one; single() throws if there are none
        // or several. Paths are kept relative to the app root and sorted so the order is stable.
        startMenuEntryPoints = sortedSetOf(entries.single { it.primaryGUIEntryPoint }.entryPointPath.relativeTo(dir.root).toString())
        nonStartMenuEntryPoints = entries.filterNot { it.primaryGUIEntryPoint }.map { it.entryPointPath.relativeTo(dir.root).toString() }.toSortedSet()
    }
  }

  val exes by lazy {ExeSet()}

  val selfSignedCertificateFile = if (windowsConfig.isSelfSigned) appConfig.fsname + ".crt" else null

  private val urlSchemes = appConfig.urlSchemes
  private val siteURL = appConfig.site.baseURL
  private val appDisplayName = appConfig.displayName

  internal val appInstallerFileName = appInstallerFileName(appConfig)

  /**
   * The revision part is left out when the revision is 0, e.g. "app-1.2.x64.msix" against
   * "app-1.2-3.x64.msix".
   */
  val fileName = if (appConfig.revision > 0)
      appConfig.fsname + "-" + appConfig.version + "-" + appConfig.revision + "." + cpu.microsoftName + ".msix"
    else
      appConfig.fsname + "-" + appConfig.version + "." + cpu.microsoftName + ".msix"

  /**
   * Signing must be enabled and a key must be found, otherwise this task is reported as
   * unavailable.
   */
  override fun getTaskUnavailability(): BuildTask.Unavailable? {
    if (!windowsConfig.sign)
      return BuildTask.DisabledByConfiguration("app.windows.sign")
    if (!keys.hasKeyQuickCheck)
      return BuildTask.Unavailable("Key/certificate file not found.")
    return null
  }

  private val manifest: String
    get() {
      // Only JVM apps at compatibility level 8 or above get this exclusion; for older levels the
      // manifest stays as it was, so existing packages are not changed.
      val extraExclusions = if (windowsApp.isJVMApp && compatLevel >= 8) {
        Logger.warn("Automatically excluding LocalAppData\\Temp from Windows FS virtualization to work around a JDK/Windows kernel interaction bug related to UNIX domain sockets and the NIO networking stack. Please contact support if you have questions about this.")
        listOf("LocalAppData\\Temp")
      } else {
        listOf()
      }
      val r = MSIXManifestRenderer(windowsConfig.manifests.msix, windowsConfig.manifests.validate, windowsConfig.startOnLogin, urlSchemes, windowsConfig.fileAssociations, extraExclusions)
      val launchers = (if (windowsConfig.updates?.aggressive == true) {
          // In aggressive update mode the start menu launcher becomes the update-check stub,
          // tagged with the lowercased file name of the primary exe with spaces turned to dashes,
          // e.g. "bin\My App.exe" gives "my-app.exe". Separators of both kinds are stripped
          // because the relative path may use either.
          val startMenuEntry = exes.startMenuEntryPoints.single().substringAfterLast('/').substringAfterLast('\\').lowercase(Locale.ROOT)
          listOf(MSIXManifestRenderer.Launcher(UPDATE_CHECK_EXE_NAME, true, startMenuEntry.replace(' ', '-')))
      } else {
          exes.startMenuEntryPoints.map { MSIXManifestRenderer.Launcher(it, true) }
      }) + exes.nonStartMenuEntryPoints.map { MSIXManifestRenderer.Launcher(it, false) }
      return r.render(msixPackageIdentity.x500Principal(), launchers)
    }

  private val mimeMap: Config get() = windowsConfig.manifests.msix.mimeTypes

  /**
   * The rendered manifest and flattened MIME map are part of the key, so any change to either
   * forces a rebuild. Rendering the manifest here also evaluates exes, which reads the app task's
   * result.
   */
  override fun getCacheKey(): String {
    return """
            Package for CPU architecture $cpu
            
            File name: $fileName
            AppInstaller file name: $appInstallerFileName
            Start at login: ${windowsConfig.startOnLogin}
            URL Schemes: ${urlSchemes.joinToString()}
            File associations: ${windowsConfig.fileAssociations}
            Site URL: $siteURL
            
            ## Signing
            
            With certificate: ${keys.signingKey?.certificatesFingerprint ?: "(none)"}
            Timestamping with: ${windowsConfig.timestampingServer}
            Display name: $appDisplayName
             
            ## Manifest
            
            %s
            
            ## MIME types
            
            %s
        """.trimIndent().format(manifest, ConfigUtilities.renderToFlatProperties(mimeMap))
  }

  override fun getPathToGet(): Path {
    // The output is the single MSIX file inside the task's directory, not the directory itself.
    return super.getPathToGet().resolve(fileName)
  }

  override fun build(shell: Shell) {
    val stubOutputName = shell.dir().resolve(UPDATE_CHECK_EXE_NAME)
    val existingFile = windowsApp.result.root.resolve(stubOutputName.fileName)
    // The stub is added to the package root beside the app files, so an app file of the same name
    // would collide with it; this check rejects such packages before anything is written.
    UserError.verify(Files.notExists(existingFile), "You may not include a file called $UPDATE_CHECK_EXE_NAME in your package, because that file is created by Conveyor.")
    writeMSIXStub(stubOutputName)
    val builder = MSIXBuilder(windowsApp.result.root)
    builder.manifest = manifest
    keys.signingKey?.let { builder.signingData = MSIXBuilder.SigningData(it.keyPair, it.certificates, windowsConfig.timestampingServer) }
    builder.mimeMap = mimeMap
    builder.additionalFilesForRoot.add(MSIXBuilder.FileEntry(stubOutputName))
    // The package is built inside the callback so the resources it adds are in place while the
    // builder runs.
    addResources(builder, windowsConfig.manifests.msix, windowsIcon.resolved, shell.dir()) {
      builder.build(shell.dir().resolve(fileName))
    }
  }

  private fun writeMSIXStub(stubOutputName: Path) {
    val icons = windowsIcon.resolved
    // The stub needs exactly one 256px and one 512px icon; a missing or duplicated size is
    // reported as a user error.
    val logo = UserError.verifyNotNull(icons.singleOrNull { it.size == 256 }, "You must have a 256x256 icon image.")
    val wideLogo = UserError.verifyNotNull(icons.singleOrNull { it.size == 512 }, "You must have a 512x512 icon image.")

    Logger.debug { "Generating MSIX stub for $appInstallerFileName with identity name ${msixPackageIdentity.identityName}" }
    generateMSIXStub(
      stubOutputName,
      listOf(logo.path, wideLogo.path),
      siteURL,
      appInstallerFileName,
      msixPackageIdentity,
      windowsIcon.result,
      exes.startMenuEntryPoints.single(),
      selfSignedCertificateFile ?: ""
    )

    // The stub is signed on its own, before it is added to the package; with no signing key it
    // stays unsigned.
    keys.signingKey?.let { key ->
      val signer = AuthenticodeSigner(
        key.certificates.toTypedArray(),
        key.keyPair.private
      )
        .withProgramName(appDisplayName)
        .withTimestamping(true)
        .withTimestampingAuthority(windowsConfig.timestampingServer)
      Logger.debug { "Signing MSIX stub" }
      Signable.of(stubOutputName.toFile()).use { sign ->
        signer.sign(sign)
      }
    }
  }
}
