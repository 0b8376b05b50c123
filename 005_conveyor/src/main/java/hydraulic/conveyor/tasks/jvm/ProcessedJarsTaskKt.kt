@file:JvmName("ProcessedJarsTaskKt")

package hydraulic.conveyor.tasks.jvm

import java.nio.file.Path

private val REQUIRED_JDK_MODULES_CACHE_FILE = "required-jdk-modules.txt"

private val MODULAR_JARS_CACHE_FILE = "modular-jars.txt"

/**
 * Native libraries live in a "native" subdirectory of each cache entry.
 */
internal fun nativeLibsDir(cacheEntry: Path): Path = cacheEntry.resolve("native")
