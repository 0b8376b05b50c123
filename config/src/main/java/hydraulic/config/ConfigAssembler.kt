package hydraulic.config

import com.typesafe.config.Config

/**
 * Turns a user's config into the full, resolved config a build reads.
 */
interface ConfigAssembler {
    /**
     * Merges [initial] (the user's values, which win) over [defaults], adds computed values and
     * resolves the result.
     */
    fun assemble(initial: Config, defaults: Config): Config
}
