package hydraulic.conveyor.tasks.win

import hydraulic.conveyor.app.WindowsOsScope
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.shell.Shell

/**
 * The app's AppUserModelID (package family name and application id), which Windows knows the
 * installed app by. The publisher part comes from the certificate, so the signing key is needed.
 */
@WindowsOsScope
class AppUserModelIdTask(private val identity: MSIXPackageIdentity) : BuildTaskWithResult<String>, CanRequireSigningKey {
    /**
     * Set only by build. Reading it before that throws.
     */
    override lateinit var result: String
        private set

    override fun build(shell: Shell) {
        result = identity.appUserModelID
        // Printed so the ID reaches the command's output.
        println(result)
    }
}
