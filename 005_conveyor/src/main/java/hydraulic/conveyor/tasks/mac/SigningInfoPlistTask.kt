package hydraulic.conveyor.tasks.mac

import com.typesafe.config.ConfigMergeable
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValueFactory

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.mac.ConfigAsPList
import hydraulic.conveyor.tasks.AppTypeHelper
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.shell.Shell
import hydraulic.utils.text.ComparableVersion

import java.nio.file.Path
import kotlin.io.path.div
import kotlin.io.path.exists

import org.tinylog.Logger

/**
 * This task returns an Apple Plist containing values from (in order of precedence):
 * - user provided config
 * - user provided file
 *
 * The LSMinimumSystemVersion key is raised to Conveyor's minimum for the CPU if it's lower.
 */
@MachineScope
class SigningInfoPlistTask(
    build: ConveyorBuild,
    appConfig: AppConfig,
    private val appTypeHelper: AppTypeHelper,
    private val baseConfiguredInputs: BaseConfiguredInputsTask,
    private val cpu: CPUArchitecture
) : CachedBuildTask<ConfigObject>(build, 5) {
    /**
     * Null when the app has no mac config; the task then reports itself unavailable, which lets
     * build() assert non-null with !!.
     */
    private val infoPlistFromConfig: ConfigObject? = appConfig.mac?.infoPlist

    override val taskUnavailability: BuildTask.Unavailable?
        get() = super.taskUnavailability ?: if (infoPlistFromConfig == null) BuildTask.Unavailable("No app.mac config available.") else null

    /**
     * Only native apps get their inputs searched for Contents/Info.plist; for any other app type,
     * or when the file is absent, this returns null and only the structured config is used.
     */
    private fun userProvidedInfoPlist(): Path? {
        if (!appTypeHelper.isNative) return null
        val contents: Path = baseConfiguredInputs.result.resolve("Contents")
        val infoApplePlist: Path = contents.resolve("Info.plist")
        return if (infoApplePlist.exists()) infoApplePlist else null
    }

    /**
     * The rendered config and app type are in the key, so editing app.mac.info-plist invalidates
     * the cached result. The contents of a user Info.plist file are not in the key.
     */
    override fun getCacheKey(): String {
        return """
            ## Signing info minimal Info.plist for $cpu
            
            %s
            
            App type: ${appTypeHelper.getTypeName()}
            """.trimIndent().format(infoPlistFromConfig?.render())
    }

    /**
     * Rereads the plist written by build(), so a cache hit yields the same ConfigObject as a fresh
     * build.
     */
    override fun loadFrom(cacheEntry: Path): ConfigObject {
        return plistToConfigValue(cacheEntry / "Info.plist")
    }

    override fun build(shell: Shell) {
        // Combine the user provided structured config with other files.
        var finalConfig: ConfigObject = infoPlistFromConfig!!

        // See if there's a user provided config file. If so, we read it and combine it.
        userProvidedInfoPlist()?.let { plistFile ->
            Logger.debug { "Merging in Info.plist file found in inputs." }
            val plistInput: ConfigMergeable = plistToConfigValue(plistFile)
            // withFallback keeps keys already in the structured config, so config wins over the
            // file for any key set in both.
            finalConfig = finalConfig.withFallback(plistInput)
        }

        // Now we have the final Info.plist that is merged from:
        //
        // - user configured
        // - user config file
        val outputConfig = finalConfig.toConfig()

        // Ensure LSMinimumSystemVersion is set and is not lower than Conveyor's minimum for this CPU.
        val lsMinimumSystemVersion = CONVEYOR_LS_MINIMUM_SYSTEM_VERSION[cpu]!!
        val thisVersion =
            if (!outputConfig.hasPath("LSMinimumSystemVersion")) {
                // `LSMinimumSystemVersion` isn't specified, so use the default. This ensures the
                // constraint will not be missing from the final `Info.plist`.
                lsMinimumSystemVersion
            } else {
                // `LSMinimumSystemVersion` specified in `config`
                val userVersionStr = outputConfig.getString("LSMinimumSystemVersion")
                // Versions are compared with ComparableVersion, not as strings, so "10.15" ranks
                // above "10.9".
                val userVersion = ComparableVersion(userVersionStr)
                val desiredVersion = ComparableVersion(lsMinimumSystemVersion)

                // An equal version keeps the user's own string unchanged.
                if (userVersion < desiredVersion) {
                    // Only warn for Intel, or when the required version is above 11.0.
                    if (cpu == CPUArchitectures.AMD64 || desiredVersion > ComparableVersion("11.0")) {
                        // Only Intel and ARM are mapped to a display name; any other CPU throws
                        // here, though only when a warning is due.
                        val cpuName = if (cpu == CPUArchitectures.AMD64) "Intel" else if (cpu == CPUArchitectures.AARCH64) "ARM" else throw IllegalStateException(cpu.toString())
                        PrintUtils.warnOnce("Overriding macOS $cpuName minimum OS requirement to $lsMinimumSystemVersion. This is the lowest OS version currently supported by Conveyor.")
                    }
                    lsMinimumSystemVersion
                } else {
                    // User-specified `LSMinimumSystemVersion` is larger (newer) or equal to what is
                    // currently set by Conveyor – no need to override it.
                    userVersionStr
                }
            }
        // The key is always written, so the output Info.plist never lacks LSMinimumSystemVersion.
        val finalOutputConfig = outputConfig.withValue(
            "LSMinimumSystemVersion",
            ConfigValueFactory.fromAnyRef(thisVersion)
        )

        // The written file is the cache entry that loadFrom() reads back.
        shell.write("Info.plist", ConfigAsPList.asApplePList(finalOutputConfig, 4))
    }
}
