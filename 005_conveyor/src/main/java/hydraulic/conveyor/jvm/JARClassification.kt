package hydraulic.conveyor.jvm

import java.nio.file.Path

/**
 * Which of an app's jars are explicit modules (each jar with its module name), and the modules
 * each of those declares it requires.
 */
data class JARClassification(
    val explicitModulePathsAndNames: List<Pair<Path, String>>,
    val dependencies: Map<Path, Set<String>>
)
