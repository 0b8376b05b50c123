/*
 * Builds a log line pairing a lazily computed module name with its jar path.
 */
package hydraulic.conveyor.tasks.jvm

import java.nio.file.Path

internal class ModuleJarMessage(private val moduleName: () -> String, private val jar: Path) : () -> String {
    override fun invoke(): String = "Module " + moduleName() + ": " + jar
}
