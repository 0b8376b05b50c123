package hydraulic.utils.os

import java.nio.file.Path
import kotlin.io.path.div

/** Where programs keep their files on this operating system, and file-system-safe names. */
object OperatingSystemPaths {
    /** A lower-case name safe in file names: "Hydraulic Software, Inc." becomes "hydraulic-software-inc". */
    @JvmStatic
    fun pathify(name: String): String =
        name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')

    private val home get() = Path.of(System.getProperty("user.home"))

    private fun xdg(variable: String, default: String, name: String) =
        (System.getenv(variable)?.let { Path.of(it) } ?: home.resolve(default)) / name

    private fun pick(vendor: String, name: String, windows: String, mac: Path, linux: Path) = when {
        CurrentOperatingSystem.isRunningOnWindows() ->
            (System.getenv("LOCALAPPDATA")?.let { Path.of(it) } ?: (home / "AppData" / "Local")) / vendor / name / windows
        CurrentOperatingSystem.isRunningOnMac() -> mac
        else -> linux
    }

    /** Files that may be deleted at any time to free space. */
    @JvmStatic
    fun cacheDir(vendor: String, name: String) =
        pick(vendor, name, "Cache", home / "Library" / "Caches" / name, xdg("XDG_CACHE_HOME", ".cache", name))

    /** The user's settings. */
    @JvmStatic
    fun configDir(vendor: String, name: String) =
        pick(vendor, name, "Config", home / "Library" / "Preferences" / name, xdg("XDG_CONFIG_HOME", ".config", name))

    /** Data that must be kept. */
    @JvmStatic
    fun dataDir(vendor: String, name: String) =
        pick(vendor, name, "Data", home / "Library" / "Application Support" / name, xdg("XDG_DATA_HOME", ".local/share", name))

    /** Logs. */
    @JvmStatic
    fun logsDir(vendor: String, name: String) =
        pick(vendor, name, "Logs", home / "Library" / "Logs" / name, xdg("XDG_STATE_HOME", ".local/state", name))
}
