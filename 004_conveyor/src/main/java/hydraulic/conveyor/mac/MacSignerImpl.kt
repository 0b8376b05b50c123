package hydraulic.conveyor.mac

import java.nio.file.Path

/**
 * Builds an ID of the form bundleID.jar.lib, e.g. "com.x" with lib/Foo.jar and libA.dylib gives
 * "com.x.foo.liba".
 */
fun makeBinaryID(bundleID: String, macho: Path, jarPath: Path? = null): String {
    return buildString {
        append(bundleID)
        append(".")
        if (jarPath != null) {
            append(jarPath.fileName.toString().stripName().removeSuffix(".jar"))
            append(".")
        }
        append(macho.fileName.toString().stripName().removeSuffix(".dylib").removeSuffix(".jnilib"))
    }
}

/**
 * Keeps only letters, digits, '-', '_' and '.', then lowercases, so an empty result is possible.
 */
private fun String.stripName(): String {
    return this.filter { it.isLetterOrDigit() || it == '-' || it == '_' || it == '.' }.lowercase()
}

const val appleTSURL = "http://timestamp.apple.com/ts01"
