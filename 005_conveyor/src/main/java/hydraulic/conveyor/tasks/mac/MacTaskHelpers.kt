package hydraulic.conveyor.tasks.mac

import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValueFactory
import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures
import hydraulic.conveyor.mac.parsePList
import hydraulic.utils.error.UserError
import hydraulic.utils.text.ComparableVersion
import java.nio.file.Path

/** The oldest macOS an app may declare in LSMinimumSystemVersion, per CPU: the oldest the launchers and signatures support. */
val CONVEYOR_LS_MINIMUM_SYSTEM_VERSION: Map<CPUArchitecture, String> = mapOf(
    CPUArchitectures.AMD64 to "10.14",
    CPUArchitectures.AARCH64 to "11.0",
)

/** The XML plist [plist] as config; its top level must be a dict. */
fun plistToConfigValue(plist: Path): ConfigObject {
    // A dict at the top level is the only form the config view accepts. Keys are made strings
    // because fromMap needs String keys.
    val map = parsePList(plist) as? Map<*, *> ?: throw UserError("The top level of $plist is not a dictionary.")
    return ConfigValueFactory.fromMap(map.mapKeys { it.key.toString() })
}

/** Orders version strings numerically ("1.10" after "1.9"); different spellings of one version ("1.0", "1.0.0") stay apart. */
fun VersionComparator(a: String, b: String): Int =
    ComparableVersion(a).compareTo(ComparableVersion(b)).takeIf { it != 0 } ?: a.compareTo(b)

/** Removes all but the last [n] entries in iteration order, and returns this map. */
fun <K, V> MutableMap<K, V>.trimToLast(n: Int): Map<K, V> {
    // The keys to drop are copied first, so removing them doesn't disturb the iteration. With 5
    // entries and n = 2 the first 3 go. With n >= size nothing goes, and with n <= 0 everything
    // does.
    keys.take((size - n).coerceAtLeast(0)).forEach { remove(it) }
    return this
}
