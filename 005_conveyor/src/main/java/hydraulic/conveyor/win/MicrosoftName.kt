package hydraulic.conveyor.win

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures

/** The name Windows packages give this CPU: `x64` for AMD64, `arm64` for AArch64. */
val CPUArchitecture.microsoftName: String
    get() = when (this) {
        CPUArchitectures.AMD64 -> "x64"
        CPUArchitectures.AARCH64 -> "arm64"
        else -> throw IllegalArgumentException("Windows has no name for the CPU $this")
    }
