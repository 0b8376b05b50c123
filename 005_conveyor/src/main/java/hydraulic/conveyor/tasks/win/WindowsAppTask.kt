package hydraulic.conveyor.tasks.win

import dev.hydraulic.types.machines.Machine
import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.WindowsMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.jvm.JVMLauncher
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.tasks.ExecutableProgramDirectory
import hydraulic.conveyor.tasks.ExecutableProgramDirectory.EntryPoint
import hydraulic.conveyor.tasks.electron.ElectronTask
import hydraulic.conveyor.tasks.electron.layOutElectronApp
import hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper
import hydraulic.conveyor.win.PEResourceEditor
import hydraulic.conveyor.win.WindowsSigner
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.kotlin.utils.readToByteBuffer
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption.READ
import java.nio.file.StandardOpenOption.WRITE
import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.streams.toList

/**
 * The unpacked Windows app for [machine]: the Windows inputs, or for a JVM app its launchers at the
 * top (the main one named after the fsname) with the jars in `app` and the runtime in `runtime`,
 * with the app's icon and the EXE manifest set in its main program, and every EXE and DLL signed.
 */
@WindowsMachineScope
class WindowsAppTask(
    build: ConveyorBuild,
    private val machine: Machine,
    appConfig: AppConfig,
    private val icon: WindowsIconTask,
    private val windowsConfig: WindowsConfig,
    private val jvmHelper: JVMAppTaskHelper,
    private val baseInputs: BaseConfiguredInputsTask,
    private val signer: WindowsSigner,
    @field:OptionalDependency private val electron: ElectronTask?,
) : CachedBuildTask<ExecutableProgramDirectory<EntryPoint>>(build, 1), CanRequireSigningKey {
    private val fsname = appConfig.fsname

    /** JVM apps are laid out by the JVM helper; an app that is both JVM and Electron counts as JVM. */
    val isJVMApp get() = jvmHelper.unavailability == null

    /**
     * The JVM helper's dependencies count only when the app is laid out as a JVM app.
     */
    override fun getTaskDependencies(): TaskDependencies = super<CachedBuildTask>.getTaskDependencies() + if (isJVMApp) jvmHelper.dependencies else null

    /**
     * Icon override, EXE manifest and signer settings are all in the key, so changing any of them
     * rebuilds the app.
     */
    override fun getCacheKey() = """
        Machine: $machine
        FSName: $fsname
        Override icon: ${windowsConfig.overrideIcon}
        EXE manifest: ${windowsConfig.manifests.exe.render()}

        ## Signing

        $signer
    """.trimIndent() + if (isJVMApp) "\n\n" + jvmHelper.cacheKey else ""

    override fun build(shell: Shell) {
        // Called before any layout, so a JVM problem stops the build before files are written.
        jvmHelper.maybeVerifyWeHaveAJVM()
        if (isJVMApp) {
            val launcher = JVMLauncher(fsname, machine, jvmHelper.enhancedConfig.gui)
            val cli = jvmHelper.enhancedConfig.cli.map { launcher.copy(launcherName = it.exeName!!, launcher = it) }
            // Launchers go at the top, jars in app and the runtime in runtime, relative to the
            // task's directory.
            jvmHelper.build(shell.dir(), JVMAppTaskHelper.Options(Path.of("."), Path.of("app"), Path.of("runtime"), launcher, cli, Path.of(".")), progressTracker)
        } else if (electron != null) {
            // The Electron runtime, with the app's inputs in resources/app and its ASAR files moved up beside them.
            shell.layOutElectronApp(electron.result, baseInputs.result)
        } else
            shell.cp(baseInputs.result, ".")
        val root = shell.dir()
        // entryPoints returns exactly one entry, marked primary, so single() holds.
        val main = entryPoints(root).single { it.primaryGUIEntryPoint }.entryPointPath
        try {
            // The main EXE is edited in place, so it is opened for reading and writing.
            FileChannel.open(main, READ, WRITE).use { file ->
                val editor = PEResourceEditor.loadFrom(file)
                // The icon is replaced only when overrideIcon is set. The manifest is always
                // written.
                if (windowsConfig.overrideIcon) editor.setIcons(listOf(icon.result.readToByteBuffer()))
                editor.setManifest(windowsConfig.manifests.exe.render())
                editor.saveTo(file)
            }
        } catch (e: IllegalArgumentException) {
            // An EXE the editor rejects is kept unchanged with a warning, not a failed build.
            PrintUtils.warnOnce("The icon and manifest of ${main.fileName} were left as they are: ${e.message}")
        }
        if (signer.willSign)
            // Signing follows the resource edit, which rewrites the EXE and would break an earlier
            // signature. Paths are listed and the walk closed before any file is signed.
            Files.walk(root).use { files -> files.filter { it.isRegularFile() && signer.isSignable(it) }.toList() }.forEach(signer::sign)
    }

    /**
     * Entry points are found again from the cached files, with the same rule and check as after a
     * build.
     */
    override fun loadFrom(cacheEntry: Path) = ExecutableProgramDirectory(cacheEntry, entryPoints(cacheEntry))

    /** The main program is the only EXE at the top of the app, or else the one named after the fsname. */
    private fun entryPoints(root: Path): List<EntryPoint> {
        // A lone EXE at the top wins whatever its name. With none or several, only fsname.exe is
        // accepted.
        val main = root.listDirectoryEntries("*.exe").singleOrNull() ?: (root / "$fsname.exe")
        UserError.verify(main.exists(), "The Windows app has no program to start: the Windows inputs must hold $fsname.exe, or a single EXE at the top.")
        return listOf(EntryPoint(main, true))
    }
}
