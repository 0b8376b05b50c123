package hydraulic.conveyor.tasks.electron

import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.ConveyorLayoutTreeTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.unreachable

import kotlin.io.path.exists
import kotlin.io.path.readText

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@MachineScope
class ElectronTask(
    build: ConveyorBuildContext,
    private val machine: Machine,
    appConfig: AppConfig,
    private val baseConfiguredInputs: BaseConfiguredInputsTask
) : ConveyorLayoutTreeTask(build) {
    companion object {
        /**
         * package.json is parsed as JSON and its "main" value is returned as a string; a missing
         * key or a non-object root both end as a UserError.
         */
        private fun getMainFileName(packageJSON: String): String {
            try {
                return Json.parseToJsonElement(packageJSON).jsonObject["main"]?.jsonPrimitive?.content
                    ?: throw UserError("Could not find \"main\" entry in 'package.json'")
            } catch (e: IllegalArgumentException) {
                throw UserError("Failed to parse 'package.json'", e)
            }
        }
    }

    private val config = appConfig.electron
    private val appDisplayName = appConfig.displayName
    private val fsname = appConfig.fsname
    /**
     * The stdlib include sets this path; calculateImports refuses to continue for an Electron app
     * when it is absent.
     */
    private val stdlibWasImported = appConfig.outerConfig.hasPath("internal.electron-stdlib-imported")
    private val isElectronApp = config.version != null

    /**
     * Reading this when no version is configured throws, so callers must first check that the task
     * is available.
     */
    val electronVersion get() = if (isElectronApp) config.version!! else
        throw IllegalStateException("Assertion failed\ncheck(isElectronApp)\n      |\n      $isElectronApp\n      $this")

    /**
     * A null Electron version disables the task instead of failing, which lets non-Electron apps
     * build.
     */
    override val taskUnavailability get() =
        if (config.version == null)
            BuildTask.DisabledByConfiguration("app.electron.version")
        else
            null

    private val electronOS get() = when(machine.os) {
        OperatingSystems.Windows -> "win32"
        // macOS builds use the "mas" platform name in the archive file name, not "darwin".
        OperatingSystems.macOS -> "mas"
        OperatingSystems.Linux -> "linux"
        else -> unreachable("Unsupported Electron operating system ${machine.os}")
    }
    private val electronCPU get() = when (machine.cpu) {
        CPUArchitectures.AMD64 -> "x64"
        CPUArchitectures.AARCH64 -> "arm64"
        else -> unreachable("Unsupported Electron CPU architecture ${machine.cpu}")
    }
    /**
     * Rules starting with "-" drop matching files and "a -> b" renames. On macOS the Electron
     * binary is dropped, the bundle contents are lifted to Contents, and everything else is
     * dropped; "-**" comes last so it only removes what the earlier rules left unmapped.
     */
    private val remap get() = when {
        machine.os == OperatingSystems.macOS -> listOf(
            "-Electron.app/Contents/MacOS/Electron",
            "Electron.app/Contents/** -> Contents",
            "-**"
        )
        machine.os == OperatingSystems.Windows -> listOf(
            "-resources/default_app.asar",
            "electron.exe -> $appDisplayName.exe"
        )
        machine.os == OperatingSystems.Linux -> listOf(
            "-resources/default_app.asar",
            "electron -> $fsname"
        )
        else -> throw UserError("Unsupported operating system for Electron apps:" + machine.os.displayName)
    }

    override fun calculateImports() {
        if (!isElectronApp)
            return
        UserError.verify(stdlibWasImported,
            "Electron not configured correctly. You must have 'include required(\"/stdlib/electron/electron.conf\")' in your config at the top level to use Electron.")
        // For example, version 1.2.3 on Linux AMD64 resolves
        // "v1.2.3/electron-v1.2.3-linux-x64.zip" against the base URL.
        val uri = config.downloadBaseURL.resolve("v$electronVersion/electron-v" +
                "$electronVersion-$electronOS-$electronCPU.zip"
        )
        importURL(uri, remap = remap)
    }

    override fun build(shell: Shell) {
        // If the app.asar file already exists then copy it without validating package.json.
        if (!baseConfiguredInputs.result.resolve("app.asar").exists()) {
            val packageJSON = baseConfiguredInputs.result.resolve("package.json")
            UserError.verify(packageJSON.exists(), "Electron requires file 'package.json' to be included at the root of your inputs.")

            val mainFileName = getMainFileName(packageJSON.readText())

            // Check that the ASAR main file exists in the inputs
            val mainFile = baseConfiguredInputs.result.resolve(mainFileName)
            UserError.verify(mainFile.exists(),
                "Could not find file '$mainFileName', which is defined as the \"main\" entry point in 'package.json'. Did you forget to include it into your inputs?")
        }

        super.build(shell)
    }
}
