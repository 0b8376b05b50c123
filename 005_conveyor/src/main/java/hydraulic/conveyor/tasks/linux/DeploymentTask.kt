/*
 * Uploads the server .deb from DebianServerPackageTask to each host in the deploy config over SSH
 * as root, installs it with apt, and deletes the upload directory. Progress reports go to the
 * local shell's tracker. A SubprocessFailed during install or cleanup is saved locally and
 * printed, and the package is left on the host.
 */
package hydraulic.conveyor.tasks.linux

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.LinuxMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.DeployConfig
import hydraulic.factory.tasks.BuildTask
import hydraulic.kotlin.utils.assertIsDirectory
import hydraulic.progress.ProgressReport
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.utils.error.UserError
import kotlin.io.path.isRegularFile

// Installs the server package on each configured host over SSH.
@LinuxMachineScope
class DeploymentTask(
    appConfig: AppConfig,
    private val serverPackageTask: DebianServerPackageTask
) : BuildTask
{
    private val config: DeployConfig = appConfig.deploy

    override fun build(shell: Shell) {
        // Any transport other than SSH_DEB ends the build with a user error before any host is
        // contacted.
        UserError.verify(config.via == DeployConfig.DeploymentTransport.SSH_DEB, "Only ssh-deb deployment is supported at this time.")
        check(serverPackageTask.result.isRegularFile())

        val tracker = shell.progressTracker
        for (hostname in config.to) {
            tracker.accept(ProgressReport("Connecting to $hostname"))
            val remote = Shell.at("ssh://root@$hostname").apply { trackProgressWith(tracker) }
            val user: String = remote("whoami")
            // This is checked per host after connecting, so earlier hosts may already be installed
            // when a later one fails.
            UserError.verify(user == "root", "At this time you can only deploy as the root user, sorry (on $hostname you are '$user').")
            // Requires /root to exist as a directory, and uploads go to its .conveyor-uploads
            // subdirectory.
            val uploadDir = with(remote) { path("/root").assertIsDirectory() / ".conveyor-uploads" }
            remote.cd(uploadDir)
            val filename = serverPackageTask.result.fileName.toString()
            remote.cp(serverPackageTask.result, filename)
            tracker.accept(ProgressReport("Installing on $hostname"))
            try {
                // --allow-downgrades lets apt replace a newer installed version with this package.
                remote("apt install -y --allow-downgrades ./$filename >log:debug")
                tracker.accept(ProgressReport("Cleaning up"))
                remote.rm(uploadDir)
            } catch (e: SubprocessFailed) {
                // The failure log goes to the local output directory, not the remote host.
                val error = "$hostname-apt-failure.txt"
                shell.write(error, e.message!!)
                PrintUtils.printError("apt install failed on $hostname, the package has been left in $uploadDir\nPlease consult $error in the output directory.", e)
            }
        }
    }
}
