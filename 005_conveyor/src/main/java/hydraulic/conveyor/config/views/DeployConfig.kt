/*
 * Reads the required `to` list and `via` transport keys when constructed.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

class DeployConfig(
    config: Config
) {
    val to: List<String> by RequiredListProvider(config)
    val via: DeploymentTransport by RequiredTransportProvider(config)

    enum class DeploymentTransport {
        SSH_DEB
    }
}
