/*
 * Builds a MacSigner on demand from the task's app config, its mac keys and the signing plist.
 */
package hydraulic.conveyor.tasks.jvm

import hydraulic.conveyor.mac.MacSigner

internal class MacSignerProvider(private val task: ProcessedJarsTask) : () -> MacSigner {
    override fun invoke(): MacSigner {
        val config = task.appConfig
        val keys = task.macKeys
        // Each invocation reads the plist task's result again and creates a new MacSigner.
        val plistConfig = task.signingInfoPlistTask.result.toConfig()
        val macSigner = MacSigner(config, keys, plistConfig)
        return macSigner
    }
}
