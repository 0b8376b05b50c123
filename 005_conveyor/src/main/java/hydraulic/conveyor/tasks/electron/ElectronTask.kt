/*
 * Supplies the Electron runtime for one machine as a layout tree. When app.electron.version is
 * set, calculateImports requires the stdlib Electron config and warns on untested major versions.
 * It then queues a download of the matching Electron zip, with remap rules that fit the archive to
 * the target OS layout. Before the inherited build runs, build checks that the base inputs hold a
 * package.json whose "main" entry names an existing file. With no version set, the task reports
 * itself disabled and imports nothing.
 */
package hydraulic.conveyor.tasks.electron

import dev.hydraulic.types.machines.Machine

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.ElectronConfig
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

/**
 * Inclusive bounds for the major-version check in calculateImports; a version outside them only
 * prints a warning.
 */
private const val LOWEST_VERSION_TESTED: Int = 18

private const val HIGHEST_VERSION_TESTED: Int = 23

/**
 * Obtains the Electron distribution for the machine and returns it as a layout tree.
 */
@MachineScope
class ElectronTask(
	build: ConveyorBuild,
	private val machine: Machine,
	appConfig: AppConfig,
	private val baseConfiguredInputs: BaseConfiguredInputsTask
) : ConveyorLayoutTreeTask(build, 3) {
	private val config: ElectronConfig = appConfig.electron
	private val appDisplayName = appConfig.displayName
	private val fsname = appConfig.fsname
	/**
	 * The stdlib Electron config sets this path, so its presence shows the include was made;
	 * calculateImports fails without it.
	 */
	private val stdlibWasImported = appConfig.outerConfig.hasPath("internal.electron-stdlib-imported")
	private val isElectronApp: Boolean = config.version != null

	/**
	 * Null means available; otherwise names the config key that would enable the task.
	 */
	override val taskUnavailability: BuildTask.Unavailable? get() {
		if (config.version == null) {
			return BuildTask.DisabledByConfiguration("app.electron.version")
		}
		return null
	}

	fun getElectronVersion(): String {
		// Fails with IllegalStateException if no version is configured.
		check(isElectronApp)
		return config.version!!
	}

	/**
	 * These OS and CPU tokens form the platform part of the archive name in calculateImports.
	 */
	private fun getElectronOS(): String = when (machine.os) {
		dev.hydraulic.types.machines.OperatingSystems.macOS -> "mas"
		dev.hydraulic.types.machines.OperatingSystems.Windows -> "win32"
		dev.hydraulic.types.machines.OperatingSystems.Linux -> "linux"
		else -> unreachable("Unsupported Electron operating system ${machine.os}")
	}

	private fun getElectronCPU(): String = when (machine.cpu) {
		dev.hydraulic.types.machines.CPUArchitectures.AMD64 -> "x64"
		dev.hydraulic.types.machines.CPUArchitectures.AARCH64 -> "arm64"
		else -> unreachable("Unsupported Electron CPU architecture ${machine.cpu}")
	}

	private fun getRemap(): List<String> {
		// Rules that place the files of the Electron archive into the app layout for the target OS.
		return when (machine.os) {
			// The macOS rules lift the bundle Contents, the Electron binary included, to the
			// top, then drop everything else.
			dev.hydraulic.types.machines.OperatingSystems.macOS ->
				listOf("Electron.app/Contents/** -> Contents",
					"-**")
			// Removes the default app archive and renames the executable after the display name.
			dev.hydraulic.types.machines.OperatingSystems.Windows -> listOf(
				"-resources/default_app.asar",
				"electron.exe -> $appDisplayName.exe"
			)
			dev.hydraulic.types.machines.OperatingSystems.Linux -> listOf(
				"-resources/default_app.asar",
				"electron -> $fsname"
			)
			else -> throw UserError("Unsupported operating system for Electron apps:" + machine.os.displayName)
		}
	}

	override fun calculateImports() {
		if (!isElectronApp)
			return

		UserError.verify(stdlibWasImported,
			"Electron not configured correctly. You must have 'include required(\"/stdlib/electron/electron.conf\")' in your config at the top level to use Electron.")

		// The major version is the text before the first dot: "22.3.1" gives 22, which is inside
		// 18..23, so there is no warning; "30.0.0" gives 30 and warns once.
		val major = getElectronVersion().split('.').first().toInt()
		if (major !in LOWEST_VERSION_TESTED..HIGHEST_VERSION_TESTED)
			PrintUtils.warnOnce("Only Electron versions between $LOWEST_VERSION_TESTED and $HIGHEST_VERSION_TESTED have been tested. Using Electron $major will probably work but verify the results thoroughly.")

		// For version 22.3.1 on Windows AMD64 this resolves
		// "v22.3.1/electron-v22.3.1-win32-x64.zip" against the base URL.
		val url = config.downloadBaseURL.resolve("v${getElectronVersion()}/electron-v${getElectronVersion()}-${getElectronOS()}-${getElectronCPU()}.zip")
		importURL(source = url, remap = getRemap())
	}

	override fun build(shell: Shell) {
		val packageJson = baseConfiguredInputs.result.resolve("package.json")
		UserError.verify(packageJson.exists(),
			"Electron requires file 'package.json' to be included at the root of your inputs.")
		val main: String = try {
			packageJson.readText().let {
				val rootElement = Json.parseToJsonElement(it)
				rootElement.jsonObject["main"]?.jsonPrimitive?.content ?: throw UserError("Could not find \"main\" entry in 'package.json'")
			}
		} catch (e: IllegalArgumentException) {
			throw UserError("Failed to parse 'package.json'", e)
		}

		val entrypoint = baseConfiguredInputs.result.resolve(main)
		UserError.verify(entrypoint.exists(),
			"Could not find file '${main}', which is defined as the \"main\" entry point in 'package.json'. Did you forget to include it into your inputs?")

		// Runs only after the checks above pass.
		super.build(shell)
	}
}
