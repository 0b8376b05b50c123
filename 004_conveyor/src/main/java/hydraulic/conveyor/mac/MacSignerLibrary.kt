/*
 * Declares how Mac bundles and single Mach-O files get code signed; per-file signing goes through
 * the SigningContext that signingContext passes to its block.
 */
package hydraulic.conveyor.mac

import hydraulic.types.progress.Progress
import java.nio.file.Path

interface MacSignerLibrary {
    fun signBundle(bundle: MacBundle, entitlementsPListXML: String, attrsDir: Path, progress: Progress.Consumer)

    fun signingContext(block: (SigningContext) -> Unit)

    interface SigningContext {
        fun signFile(machO: Path, entitlementsPListXML: String, bundleID: String?, traceId: String)
    }
}
