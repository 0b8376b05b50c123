package dev.hydraulic.types.machines

/**
 * An operating system and CPU pair. The string form is the config id, e.g. "windows.amd64" or
 * "linux.aarch64.glibc", and [parse] reads it back.
 */
open class Machine(val os: OperatingSystem, val cpu: CPUArchitecture) : Comparable<Machine> {
    override fun toString() = "${os.identifier}.${cpu.identifier}"
    /**
     * Equality and hashing go by the string form, so a LinuxMachine never equals a plain Machine,
     * because of its library suffix.
     */
    override fun equals(other: Any?) = other is Machine && other.toString() == toString()
    override fun hashCode() = toString().hashCode()
    /**
     * Orders by id text: "linux.aarch64.glibc" sorts before "linux.amd64.glibc", and "mac" before
     * "windows".
     */
    override fun compareTo(other: Machine) = toString().compareTo(other.toString())

    companion object {
        @JvmField val WINDOWS_AMD64 = Machine(OperatingSystems.Windows, CPUArchitectures.AMD64)
        @JvmField val WINDOWS_AARCH64 = Machine(OperatingSystems.Windows, CPUArchitectures.AARCH64)
        @JvmField val MACOS_AMD64 = Machine(OperatingSystems.macOS, CPUArchitectures.AMD64)
        @JvmField val MACOS_AARCH64 = Machine(OperatingSystems.macOS, CPUArchitectures.AARCH64)
        @JvmField val LINUX_AMD64 = LinuxMachine(CPUArchitectures.AMD64, CLibraries.GLIBC)
        @JvmField val LINUX_AARCH64 = LinuxMachine(CPUArchitectures.AARCH64, CLibraries.GLIBC)
        @JvmField val LINUX_AMD64_MUSLC = LinuxMachine(CPUArchitectures.AMD64, CLibraries.MUSLC)
        @JvmField val LINUX_AARCH64_MUSLC = LinuxMachine(CPUArchitectures.AARCH64, CLibraries.MUSLC)

        // A Linux machine made here always gets glibc; use LinuxMachine.of for musl.
        @JvmStatic
        fun of(os: OperatingSystem, cpu: CPUArchitecture): Machine =
            if (os == OperatingSystems.Linux) LinuxMachine(cpu, CLibraries.GLIBC) else Machine(os, cpu)

        /** Parses "os.cpu[.clibrary]"; a Linux machine without a C library uses glibc. */
        @JvmStatic
        fun parse(id: String): Machine {
            // " Windows.X86_64 " parses too, via trimming, lower-casing and the CPU aliases, and
            // prints back as "windows.amd64".
            val parts = id.trim().lowercase().split('.')
            require(parts.size in 2..3) { "Not a machine id: $id" }
            // The macOS identifier is "mac", so "macos.amd64" is rejected.
            val os = OperatingSystems.values().singleOrNull { it.identifier == parts[0] }
                ?: throw IllegalArgumentException("Unknown operating system in machine id: $id")
            val cpu = CPUArchitecture.from(parts[1]) ?: throw IllegalArgumentException("Unknown CPU in machine id: $id")
            if (os != OperatingSystems.Linux) {
                require(parts.size == 2) { "Only Linux machines name a C library: $id" }
                return Machine(os, cpu)
            }
            // The elvis applies only to the three-part branch; a two-part Linux id takes glibc.
            val lib = if (parts.size == 3) CLibraries.values().singleOrNull { it.identifier == parts[2] }
                ?: throw IllegalArgumentException("Unknown C library in machine id: $id") else CLibraries.GLIBC
            return LinuxMachine(cpu, lib)
        }

        /** The machine this program runs on. */
        @JvmStatic
        fun current(): Machine {
            // Any OS name that is neither Windows nor Mac counts as Linux with glibc, even on a
            // musl system.
            val name = System.getProperty("os.name").lowercase()
            val os = when {
                name.startsWith("windows") -> OperatingSystems.Windows
                name.startsWith("mac") -> OperatingSystems.macOS
                else -> OperatingSystems.Linux
            }
            // An unknown arch gives UNKNOWN rather than throwing, so the result, such as
            // "linux.unknown.glibc", does not parse back.
            return of(os, CPUArchitecture.from(System.getProperty("os.arch")) ?: CPUArchitectures.UNKNOWN)
        }
    }
}

/** A Linux machine, which also names the C library its binaries use. */
class LinuxMachine(cpu: CPUArchitecture, val cLibrary: CLibrary) : Machine(OperatingSystems.Linux, cpu) {
    override fun toString() = "${super.toString()}.${cLibrary.identifier}"

    companion object {
        @JvmStatic
        fun of(cpu: CPUArchitecture, cLibrary: CLibrary) = LinuxMachine(cpu, cLibrary)
    }
}
