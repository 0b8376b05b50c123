/*
 * Builds a Debian .deb package for one Linux machine as a cached tree task. build() copies the
 * root inputs into a "package" work directory. DebianPackageContentsBuilder then fills that
 * directory using Ubuntu focal package indexes, the rendered icons and an apt mode taken from the
 * remote site check. compressToFinalDEB tars the DEBIAN subdirectory as the control member and the
 * rest as the data member. It then wraps a debian-binary marker and both tarballs in an ar archive
 * and tags the result with the control file as an extended attribute.
 */
package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.CLibraries
import dev.hydraulic.types.machines.LinuxMachine
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.linux.DebianPackageContentsBuilder
import hydraulic.conveyor.linux.LinuxPackageContentsBuilder
import hydraulic.conveyor.tasks.RemoteSiteCheckTask
import hydraulic.conveyor.tasks.RenderedIconsTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.progress.ProgressReport
import hydraulic.shell.Shell
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import kotlin.io.path.inputStream
import kotlin.io.path.outputStream
import kotlin.text.Charsets
import kotlin.text.trimIndent
import org.apache.commons.compress.archivers.ar.ArArchiveEntry
import org.apache.commons.compress.archivers.ar.ArArchiveOutputStream
import org.tinylog.kotlin.Logger

abstract class AbstractDebianPackageTask(build: ConveyorBuild, private val linuxAppTask: LinuxAppTask,
                                         val machine: LinuxMachine, val config: LinuxPackageContentsBuilder.ConfigAccess,
                                         private val remoteSiteCheckTask: RemoteSiteCheckTask?,
                                         private val renderedIconsTask: RenderedIconsTask?,
                                         private val rootInputsTask: LinuxPackageRootInputsTask)
    : CachedTreeTask(build, 6) {
    /**
     * Package indexes come from the Ubuntu archive's focal release for the target CPU, with the
     * second argument left empty.
     */
    private val distro = DebianIndexesTask.Distribution(
        DebianIndexesTask.UBUNTU_ARCHIVE,
        listOf(),
        "focal",
        machine.cpu
    )
    private val debianIndexesTask = DebianIndexesTask(build, distro)
    /**
     * For example, longFsname "app", version "1.0" and identifier "amd64" give "app_1.0_amd64.deb"
     * on glibc and "app_1.0_amd64_muslc.deb" on any other C library.
     */
    private val debFileName = config.longFsname + "_" + config.versionString + "_" + machine.cpu.identifier + (if (machine.cLibrary == CLibraries.GLIBC) "" else "_muslc") + ".deb"

    override var progressReportBase: ProgressReport? = null

    /** Whether the package runs the app as a systemd service. */
    protected open val isServer: Boolean get() = false

    /**
     * Without a remote site check there is no apt repository support; otherwise the check's result
     * picks the flat or nested layout.
     */
    private fun getAptMode() = when {
        remoteSiteCheckTask == null -> DebianPackageContentsBuilder.AptSupport.NONE
        remoteSiteCheckTask.result.shouldUseFlatDebianLayout -> DebianPackageContentsBuilder.AptSupport.FLAT
        else -> DebianPackageContentsBuilder.AptSupport.NESTED
    }

    /**
     * The repository block is appended only when apt support is on, so base URL, layout and public
     * key affect the cache key only in that case.
     */
    override fun getCacheKey() =
        config.toString() + (if (getAptMode() != DebianPackageContentsBuilder.AptSupport.NONE) "\n\n" + """
            ## Repository
            
            Base URL: ${config.repoBaseURL}
            Apt layout: ${getAptMode()}
            Public key: ${config.pgpSigner.publicKeyText}
        """.trimIndent() else "")

    override fun build(shell: Shell) {
        val workDir = shell.div(shell.dir(), "package")
        val unpackedDebDir = Files.createDirectories(workDir)
        // The root inputs are copied in before the contents builder runs, so the builder adds to
        // them rather than starting from an empty directory.
        shell.cp(rootInputsTask.result, unpackedDebDir)

        val contentsBuilder = DebianPackageContentsBuilder(
            unpackedDebDir, config, linuxAppTask.result.root,
            progressTracker, machine.cpu, debianIndexesTask.result,
            renderedIconsTask?.resolved ?: listOf(), getAptMode(), isServer
        )

        contentsBuilder.build(unpackedDebDir)

        // Finally compress everything to make the final DEB.
        val debFile = compressToFinalDEB(unpackedDebDir, debFileName)
        Logger.debug { "DEB file placed in $debFile" }
        // The generated control file text is stored as an extended attribute named "control" on
        // the finished .deb.
        shell.xattr(debFile, "control", contentsBuilder.controlFile)
    }

    private fun compressToFinalDEB(unpackedDebDir: Path, debName: String): Path {
        val shell = shell()
        // Entering the unpacked directory and then ".." leaves the shell in its parent, where the
        // tarballs and the .deb are written.
        shell.cd(unpackedDebDir)

        // LOW and MEDIUM both map to gzip, HIGH to xz, and NONE leaves the tarballs uncompressed.
        val compress = when (config.compressionLevel) {
            AppConfig.CompressionLevel.NONE -> ""
            AppConfig.CompressionLevel.LOW -> ".gz"
            AppConfig.CompressionLevel.MEDIUM -> ".gz"
            AppConfig.CompressionLevel.HIGH -> ".xz"
        }
        val controlTarName = "control.tar${compress}"
        val dataTarName = "data.tar${compress}"

        // Fixed owner and timestamp for every entry in the tarballs.
        shell.tarOptions.userID = 0
        shell.tarOptions.groupID = 0
        shell.tarOptions.userName = "root"
        shell.tarOptions.groupName = "root"
        // Root ownership and one fixed mtime on every entry mean identical inputs give
        // byte-identical tarballs.
        shell.tarOptions.mtime = Instant.parse("2010-01-01T00:01:00.00Z")
        shell.cd("..")

        // Symlinks are archived as links instead of being replaced by their targets.
        shell.symLinkFollowing = Shell.SymlinkFollowing.NEVER_FOLLOW
        Logger.debug { "Setting permissions in $unpackedDebDir" }
        shell.chmod(unpackedDebDir, "g-w", "g-w")

        Logger.debug { "FS root:\n" + shell.tree(unpackedDebDir, annotator = shell.annotateWithPosix()) }

        // Make the tarball containing scripts and control metadata, ie. what "dpkg -I" can see.
        val controlTarMsg = "Creating control tarball from $unpackedDebDir/DEBIAN"
        Logger.debug { "$controlTarMsg [starting]" }
        val controlTarStart = System.nanoTime()
        // The finally block logs the elapsed time whether or not tar throws.
        try {
            shell.tar(shell.div(unpackedDebDir, "DEBIAN"), shell.div(shell.dir(), controlTarName))
        } finally {
            val finished = "$controlTarMsg [finished, took ${Duration.ofNanos(System.nanoTime() - controlTarStart).toMillis()} msec]"
            Logger.debug { finished }
        }
        // DEBIAN is deleted so the next tarball, taken from the same directory, holds only the
        // files to install.
        shell.rm(shell.div(unpackedDebDir, "DEBIAN"))

        // Make the tarball containing files we're going to extract to disk when installing: everything except the
        // DEBIAN directory.
        val dataTarMsg = "Creating data tarball from $unpackedDebDir"
        Logger.debug { "$dataTarMsg [starting]" }
        val dataTarStart = System.nanoTime()
        try {
            shell.tar(unpackedDebDir, shell.div(shell.dir(), dataTarName))
        } finally {
            val finished = "$dataTarMsg [finished, took ${Duration.ofNanos(System.nanoTime() - dataTarStart).toMillis()} msec]"
            Logger.debug { finished }
        }
        shell.rm(unpackedDebDir)

        val progressTracker = shell.progressTracker
        val completingMsg = "Completing DEB"
        try {
            // A start report is sent here, and the finally block always reports completion, even
            // if writing the archive fails.
            progressTracker?.accept(ProgressReport(completingMsg))
            // Use ar to create the archive from the debian-binary marker and the two tarballs.
            ArArchiveOutputStream(shell.div(shell.dir(), debName).outputStream().buffered()).use { aos ->
                aos.putArchiveEntry(makeArchiveEntry("debian-binary", 4))
                // "2.0\n" is exactly the 4 bytes declared for the entry; debian-binary comes
                // first, then control, then data, the member order dpkg reads.
                aos.write("2.0\n".toByteArray(Charsets.UTF_8))
                aos.closeArchiveEntry()

                transfer(aos, shell, controlTarName)
                transfer(aos, shell, dataTarName)
            }
        } finally {
            progressTracker?.accept(ProgressReport(completingMsg, completed = 1))
        }
        // Delete the temporary tarballs.
        shell.rm(controlTarName)
        shell.rm(dataTarName)
        return shell.path(debName)
    }

    /**
     * Points at the .deb inside the task's output tree, not at the tree itself.
     */
    override val result: Path
        get() = super.result.resolve(debFileName)

    /**
     * Owner and group 0, mode 420 decimal (0644 octal) and a zero timestamp, keeping the ar
     * headers fixed across builds.
     */
    private fun makeArchiveEntry(name: String, size: Long) = ArArchiveEntry(name, size, 0, 0, 420, 0)

    private fun transfer(stream: ArArchiveOutputStream, shell: Shell, filename: String) {
        // The ar header records the member size before its data, so the file size is read up front
        // and the bytes are then streamed in.
        stream.putArchiveEntry(makeArchiveEntry(filename, Files.size(shell.path(filename))))
        shell.div(shell.dir(), filename).inputStream().buffered().use { input -> input.transferTo(stream) }
        stream.closeArchiveEntry()
    }
}
