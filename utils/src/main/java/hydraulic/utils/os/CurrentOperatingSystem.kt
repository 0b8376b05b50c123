package hydraulic.utils.os

/** Facts about the operating system this program runs on. */
object CurrentOperatingSystem {
    private val name = System.getProperty("os.name").lowercase()

    @JvmStatic fun isRunningOnWindows() = name.startsWith("windows")
    @JvmStatic fun isRunningOnMac() = name.startsWith("mac")
}
