package dev.hydraulic.types.machines

/** An operating system a package can be built for. */
interface OperatingSystem {
    /** Lower-case id as used in machine names and config keys, e.g. "windows". */
    val identifier: String

    /** Human-readable name, e.g. "macOS". */
    val displayName: String
}

enum class OperatingSystems(override val identifier: String, override val displayName: String) : OperatingSystem {
    Windows("windows", "Windows"),
    /**
     * Machine ids use "mac", as in "mac.aarch64".
     */
    macOS("mac", "macOS"),
    Linux("linux", "Linux");

    /**
     * This gives the display name, unlike the CPU and C library enums, whose toString is the
     * identifier.
     */
    override fun toString() = displayName
}
