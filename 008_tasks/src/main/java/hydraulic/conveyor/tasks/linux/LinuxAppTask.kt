/*
 * Builds the Linux program directory for one Linux machine. build picks one of three layouts: a
 * JVM app when the JVM helper reports no unavailability, otherwise an Electron app when an
 * Electron task is attached, otherwise a plain copy of the configured inputs. The JVM check runs
 * first, so it wins when both apply. Task dependencies and the cache key include the JVM helper's
 * parts only for JVM apps.
 */
package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.LinuxMachine
import dev.hydraulic.types.machines.OperatingSystems

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.LinuxMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.jvm.JVMLauncher
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.ExecutableProgramDirectory
import hydraulic.conveyor.tasks.ExecutableProgramDirectoryTask
import hydraulic.conveyor.tasks.electron.ElectronTask
import hydraulic.conveyor.tasks.electron.layOutElectronApp
import hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError

import java.nio.file.Path

import org.tinylog.kotlin.Logger

@LinuxMachineScope
open class LinuxAppTask(
    build: ConveyorBuildContext,
    appConfig: AppConfig,
    private val machine: LinuxMachine,
    private val baseConfiguredInputs: BaseConfiguredInputsTask,
    private val jvmHelper: JVMAppTaskHelper,
    @field:OptionalDependency var electron: ElectronTask?
) : ExecutableProgramDirectoryTask<ExecutableProgramDirectory.EntryPoint>(build) {
    init {
        // Constructing this task for a non-Linux machine throws IllegalArgumentException.
        require(machine.os == OperatingSystems.Linux)
    }

    private val fsname = appConfig.fsname
    private val mainBinary = appConfig.linux?.mainBinary

    /**
     * These are getters, so they are re-read on each use rather than fixed when the task is built.
     */
    private val isJVMApp get()     = jvmHelper.unavailability == null
    private val isElectronApp get() = electron != null

    override fun getTaskDependencies(): TaskDependencies = super.getTaskDependencies() + if (isJVMApp) jvmHelper.dependencies else null

    /**
     * For apps that are not JVM apps, the key depends only on fsname.
     */
    override fun getCacheKey() = "FSName: $fsname\n\n" + if (isJVMApp) jvmHelper.cacheKey else "<not a JVM app>"

    override fun build(shell: Shell) {
        // This runs before the branch, so it runs for every app type.
        jvmHelper.maybeVerifyWeHaveAJVM()

        if (isJVMApp)
            populateJVMApp(shell)
        else if (isElectronApp)
            populateElectronApp(shell)
        else {
            // This is the fallback. An empty result after copying is reported to the user as an
            // error.
            shell.cp(baseConfiguredInputs.result, ".")
            UserError.verify(shell.ls().isNotEmpty(), "No Linux inputs existed.")
        }
    }

    /**
     * This throws IllegalStateException when no linux mainBinary is configured.
     */
    override fun getEntryPointFromRoot(root: Path): Path = root.resolve(checkNotNull(mainBinary))

    private fun populateJVMApp(shell: Shell) {
        val enhancedConfig = jvmHelper.enhancedConfig
        val guiLauncher = JVMLauncher(fsname, machine, jvmHelper.enhancedConfig.gui)
        // Each CLI launcher copies the GUI launcher's settings under its own exeName. A null
        // exeName throws here.
        val cliLaunchers = enhancedConfig.cli.map { cli -> guiLauncher.copy(launcherName = cli.exeName!!, launcher = cli) }

        // If the GUI main class isn't the default placeholder and isn't null, then it comes from the user and needs
        // to become a launcher of its own, whose name must not clash with any CLI launcher.
        val gui = if (enhancedConfig.gui.mainClass.let { it == "hydraulic.conveyor.defaultgui.DefaultGUI" || it == null }) null else {
            // Example: with fsname "myapp" and no gui exe-name, a CLI entry named "myapp" fails
            // the check below.
            val name = enhancedConfig.gui.exeName ?: fsname
            UserError.verify(cliLaunchers.none { it.launcherName == name },
                "The Linux GUI entry point has the same binary name as a CLI entrypoint ($name).\n" +
                        "Rename one of them by setting the exe-name key in the entry point object e.g. app.jvm.gui.exe-name = \"$fsname-gui\""
            )
            guiLauncher.copy(launcherName = name)
        }

        // These paths are relative to the shell's current directory, which is where
        // jvmHelper.build lays the app out.
        val options = JVMAppTaskHelper.Options(
            binDir = Path.of("bin"),
            appDir = Path.of("lib", "app"),
            jdkDir = Path.of("lib", "runtime"),
            gui = gui,
            cli = cliLaunchers,
            jmodDir = Path.of(".")
        )

        jvmHelper.build(shell.dir(), options, progressTracker)

        // Remove any files configured by the user.
        for (potentialFileOrDirectory in jvmHelper.enhancedConfig.unwantedJDKFiles) {
            // Entries that do not exist are skipped, so listing absent files does no harm.
            if (shell.exists(potentialFileOrDirectory)) {
                Logger.debug { "Removing $potentialFileOrDirectory" }
                shell.rm(potentialFileOrDirectory)
            }
        }
    }

    private fun populateElectronApp(shell: Shell) {
        // build only calls this when isElectronApp is true, so the check passes on that path.
        val electron = checkNotNull(this.electron)
        shell.layOutElectronApp(electron.result, baseConfiguredInputs.result)
    }
}
