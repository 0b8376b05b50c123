/*
 * Builds the Mac bundle in one of three ways, checked in order. It is a JVM app when the JVM
 * helper reports no unavailability, else an Electron app when the optional Electron task is
 * present, else the native inputs copied as the bundle. Every branch then receives the bundle
 * extras, Info.plist and icon in that order, and signing runs last. The cache key and task
 * dependencies include the JVM helper's only for a JVM app.
 */
package hydraulic.conveyor.tasks.mac

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MacMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.jvm.JVMLauncher
import hydraulic.conveyor.mac.MacBundle
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.mac.MacSigner
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.tasks.ExecutableProgramDirectory
import hydraulic.conveyor.tasks.ExecutableProgramDirectoryTask
import hydraulic.conveyor.tasks.electron.ElectronTask
import hydraulic.conveyor.tasks.electron.moveASARStuff
import hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.nio.file.Path
import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.name

/**
 * The app bundle `<display name>.app` for one Mac CPU, in the entry's `app` folder: the JVM app,
 * the Electron app or the native app's inputs (laid out as the bundle's contents), the bundle
 * extras, Info.plist and the icon, signed when `app.mac.sign` is set. The signing attributes go in
 * the entry's `attrs` folder, beside `app`.
 */
@MacMachineScope
class MacAppTask(
    build: ConveyorBuildContext,
    private val appConfig: AppConfig,
    private val icons: AppleIconConversionTask,
    private val cpu: CPUArchitecture,
    private val bundleExtras: MacBundleExtrasTask,
    private val keys: MacKeys,
    private val config: MacConfigAccess,
    private val machine: Machine,
    private val jvmHelper: JVMAppTaskHelper,
    private val baseConfiguredInputs: BaseConfiguredInputsTask,
    private val infoPlist: InfoPlistTask,
    @field:OptionalDependency var electron: ElectronTask?,
) : ExecutableProgramDirectoryTask<ExecutableProgramDirectory.EntryPoint>(build), CanRequireSigningKey {
    private val isJVMApp get() = jvmHelper.unavailability == null

    override val requestingSigningKeyAccess: Boolean get() = config.signingRequested

    /**
     * The JVM helper's dependencies are added only for JVM apps; otherwise null is added.
     */
    override fun getTaskDependencies(): TaskDependencies = super<ExecutableProgramDirectoryTask>.getTaskDependencies() + if (isJVMApp) jvmHelper.dependencies else null

    override fun getCacheKey() = "$config\n\nCPU: $cpu\n\n" + if (isJVMApp) jvmHelper.cacheKey else "<not a JVM app>"

    /**
     * The build writes under both app and attrs, so the cached result is read from the app
     * subfolder.
     */
    override fun loadFrom(cacheEntry: Path) = super.loadFrom(cacheEntry / "app")

    /** The app folder: what the zips hold. */
    override val pathToGet: Path get() = result.root

    override fun getEntryPointFromRoot(root: Path): Path = MacBundle.from(root / config.appFolderName).exe

    override fun build(shell: Shell) {
        val app = shell.mkdir("app/${config.appFolderName}")
        val contents = app / "Contents"
        val electron = electron
        // The plist is parsed back into config form so the Electron branch and the signer can read
        // keys such as CFBundleExecutable.
        val plist = plistToConfigValue(infoPlist.result).toConfig()
        if (isJVMApp) {
            val launcher = JVMLauncher(appConfig.fsname, machine, jvmHelper.enhancedConfig.gui)
            // Paths are relative to Contents: launchers go in MacOS and the JDK in
            // runtime/Contents/Home. Each CLI launcher copies the GUI one with its own exe name.
            jvmHelper.build(shell.mkdir(contents), JVMAppTaskHelper.Options(
                binDir = Path.of("MacOS"),
                appDir = Path.of("app"),
                jdkDir = Path.of("runtime", "Contents", "Home"),
                gui = launcher,
                cli = jvmHelper.enhancedConfig.cli.map { cli -> launcher.copy(launcherName = cli.exeName!!, launcher = cli) },
                jmodDir = Path.of(".")
            ), progressTracker)
        } else if (electron != null) {
            // The runtime's bundle contents become the app's, its executable renamed as Info.plist names it.
            shell.cp(electron.result, app)
            shell.cp(baseConfiguredInputs.result, shell.mkdir(contents / "Resources" / "app"))
            // This runs with Contents as the working directory, passing Resources relative to it.
            shell.cd(contents) { shell.moveASARStuff("Resources") }
            shell.mv(contents / "MacOS" / "Electron", contents / "MacOS" / plist.getString("CFBundleExecutable"))
        } else {
            shell.cp(baseConfiguredInputs.result, app)
            UserError.verify((contents / "MacOS").exists(), "The Mac inputs have no Contents/MacOS folder, so there is no program to start.")
        }
        // Extras, Info.plist and icon are copied after the branch, so they go into whichever
        // layout that branch produced.
        shell.cp(bundleExtras.result, contents)
        shell.cp(infoPlist.result, contents / "Info.plist")
        shell.cp(icons.result, shell.mkdir(contents / "Resources") / icons.result.name)
        val attrs = shell.mkdir("attrs")
        // Signing comes last, after every file is in place, and writes its attributes into attrs
        // beside app.
        if (config.signingRequested)
            MacSigner(appConfig, keys, plist).signBundle(app, attrs, progressTracker)
    }
}
