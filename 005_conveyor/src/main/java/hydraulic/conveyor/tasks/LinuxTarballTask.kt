package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.LinuxMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.linux.LinuxTarballContentsTask
import hydraulic.factory.tasks.std.ArchiveTask
import hydraulic.shell.Shell
import java.time.Instant

/** The Linux tarball for [machine], e.g. "hello-1.0-linux-amd64.tar.gz". */
@LinuxMachineScope
class LinuxTarballTask(build: ConveyorBuild, appConfig: AppConfig, input: LinuxTarballContentsTask, machine: Machine) :
    ArchiveTask<LinuxTarballContentsTask>(build, input, zipName(appConfig, machine).removeSuffix(".zip") + ".tar.gz",
        mapCompressionLevelToShell(appConfig.compressionLevel)) {
    /** Every entry is owned by root and dated the same, so the same tree gives the same bytes. */
    override fun build(shell: Shell) {
        // These must be set before super.build, which writes the archive.
        shell.tarOptions.apply {
            userName = "root"
            groupName = "root"
            // The date is fixed rather than taken from the clock, so rebuilding an unchanged tree
            // gives identical bytes.
            mtime = Instant.parse("2010-01-01T00:01:00Z")
        }
        super.build(shell)
    }
}
