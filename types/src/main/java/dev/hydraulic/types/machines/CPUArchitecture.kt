package dev.hydraulic.types.machines

/** A CPU instruction set a package can be built for. */
interface CPUArchitecture {
    /** Lower-case id as used in machine names and file names, e.g. "amd64". */
    val identifier: String

    /**
     * valueOf takes constant names, so "unknown" gives UNKNOWN while "x86_64" throws; from takes
     * aliases but never yields UNKNOWN.
     */
    companion object {
        /** Looks up the constant by name in any casing; an unknown name throws. */
        fun valueOf(name: String): CPUArchitecture = CPUArchitectures.valueOf(name.uppercase())

        /** Parses an identifier or a common alias ("x86_64", "arm64"), or returns null if unknown. */
        fun from(name: String): CPUArchitecture? = when (name.lowercase()) {
            "amd64", "x86_64", "x64", "x86-64" -> CPUArchitectures.AMD64
            "aarch64", "arm64" -> CPUArchitectures.AARCH64
            else -> null
        }
    }
}

enum class CPUArchitectures(override val identifier: String) : CPUArchitecture {
    AMD64("amd64"),
    AARCH64("aarch64"),
    /**
     * Machine.current falls back to this when os.arch matches no alias.
     */
    UNKNOWN("unknown");

    override fun toString() = identifier
}

/** The C library a Linux machine's binaries link against. */
interface CLibrary {
    val identifier: String
}

enum class CLibraries(override val identifier: String) : CLibrary {
    GLIBC("glibc"),
    MUSLC("muslc");

    override fun toString() = identifier
}
