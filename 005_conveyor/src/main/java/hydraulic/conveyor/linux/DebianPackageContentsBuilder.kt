package hydraulic.conveyor.linux

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures
import hydraulic.progress.ProgressReport
import hydraulic.types.progress.Progress
import java.nio.file.Files
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import kotlin.io.path.createDirectories
import kotlin.io.path.fileSize
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.relativeTo
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import org.bouncycastle.bcpg.ArmoredInputStream
import org.tinylog.kotlin.Logger

/**
 * Lays out an unpacked .deb in [dir]: the files of [LinuxPackageContentsBuilder], plus with [apt]
 * support an apt source for the site's repository and the key it is signed with, plus for a
 * [service] a systemd unit running the main program; then `DEBIAN/` with the control file,
 * conffiles (every file under /etc) and the service's maintainer scripts. The package depends on
 * whatever holds, per the [index], the shared libraries its ELF files need and don't bring.
 */
class DebianPackageContentsBuilder(
    @Suppress("UNUSED_PARAMETER") dir: Path,
    config: ConfigAccess,
    appRoot: Path,
    private val progress: Progress.Consumer,
    private val cpu: CPUArchitecture,
    private val index: DebianIndexAccess,
    icons: Map<Int, Path>,
    private val apt: AptSupport,
    private val service: Boolean = false,
) : LinuxPackageContentsBuilder(config, appRoot, icons) {
    /** Whether the package adds the site's apt repository, laid out flat (files at the site's root) or nested (in `debian/`). */
    enum class AptSupport { NONE, FLAT, NESTED }

    /** The DEBIAN/control text, ending in a line break; set by [build]. */
    lateinit var controlFile: String
        /**
         * Only build sets it, so reading it before build throws.
         */
        private set

    private val name get() = config.longFsname
    /**
     * The key file the apt source line's signed-by names.
     */
    private val keyring get() = "/usr/share/keyrings/$name-archive-keyring.gpg"

    /** The apt source line: the repository at the site's base URL, its index files at the root or in `debian/`. */
    val aptSource: String
        get() = "deb [signed-by=$keyring] ${config.repoBaseURL.toString().removeSuffix("/")} " + if (apt == AptSupport.NESTED) "debian/" else "./"

    /** The systemd unit of a [service]: the main program, run as a user of its own with its state in /var/lib. */
    val serviceUnit: String
        get() = """
            [Unit]
            Description=${config.displayName}
            After=network.target

            [Service]
            ExecStart=$mainProgram
            Restart=on-failure
            DynamicUser=yes
            StateDirectory=${config.linux.varLibDir}
            WorkingDirectory=/var/lib/${config.linux.varLibDir}

            [Install]
            WantedBy=multi-user.target
        """.trimIndent() + "\n"

    /** The maintainer scripts by name: for a [service], enabling and starting it, and stopping it on removal (where systemd runs). */
    val maintainerScripts: Map<String, String>
        get() = if (!service) emptyMap() else mapOf(
            "postinst" to """if [ "$1" = configure ] && [ -d /run/systemd/system ]; then systemctl daemon-reload; systemctl enable $name.service; systemctl restart $name.service; fi""",
            "prerm" to """if [ "$1" = remove ] && [ -d /run/systemd/system ]; then systemctl disable --now $name.service; fi""",
            "postrm" to """if [ -d /run/systemd/system ]; then systemctl daemon-reload; fi""",
        ).mapValues { "#!/bin/sh\nset -e\n${it.value}\n" }

    /** The control file for a package of [installedSizeKiB] that depends on [depends]. */
    fun controlFile(installedSizeKiB: Long, depends: List<String>): String = buildString {
        appendLine("Package: $name")
        appendLine("Version: ${config.versionString}")
        // Debian calls AArch64 "arm64"; other CPUs use their own identifier unchanged.
        appendLine("Architecture: " + if (cpu == CPUArchitectures.AARCH64) "arm64" else cpu.identifier)
        // Falls back to the display name when no vendor is set.
        appendLine("Maintainer: ${config.vendor ?: config.displayName} <${config.linux.contactEmail}>")
        appendLine("Installed-Size: $installedSizeKiB")
        // The Depends line is left out when there is nothing to depend on.
        if (depends.isNotEmpty()) appendLine("Depends: " + depends.joinToString(", "))
        appendLine("Section: " + if (service) "net" else "misc")
        appendLine("Priority: optional")
        appendLine("Description: ${config.displayName}")
    }

    override fun build(dir: Path) {
        // The app's files come first, so the apt and service files are added to them, and the walk
        // below sees everything.
        super.build(dir)
        if (apt != AptSupport.NONE) {
            write(dir, "etc/apt/sources.list.d/$name.list", aptSource + "\n")
            // apt reads a binary keyring: the armoured public key without its armour.
            val key = ArmoredInputStream(config.pgpSigner.publicKeyText.byteInputStream()).use { it.readBytes() }
            dir.resolve(keyring.removePrefix("/")).apply { parent.createDirectories() }.writeBytes(key)
        }
        if (service) write(dir, "lib/systemd/system/$name.service", serviceUnit)

        // The walk runs after every file is written and before DEBIAN exists. This way the size,
        // conffiles and dependencies cover the whole payload but not the control files.
        val files = Files.walk(dir).use { it.toList() }.filter { it != dir }
        val debian = dir.resolve("DEBIAN").createDirectories()
        // Each regular file rounds up to whole KiB (1 byte gives 1, 1025 bytes give 2), and each
        // folder or link counts 1.
        controlFile = controlFile(files.sumOf { if (it.isRegularFile(NOFOLLOW_LINKS)) (it.fileSize() + 1023) / 1024 else 1 }, dependencies(files))
        debian.resolve("control").writeText(controlFile)
        // Sorted for stable output. The paths are absolute with '/' separators on every platform.
        val conffiles = files.filter { it.startsWith(dir.resolve("etc")) && it.isRegularFile(NOFOLLOW_LINKS) }.sorted()
        if (conffiles.isNotEmpty()) debian.resolve("conffiles").writeText(conffiles.joinToString("") { "/" + it.relativeTo(dir).joinToString("/") + "\n" })
        for ((script, text) in maintainerScripts)
            // dpkg only runs maintainer scripts that are executable.
            Files.setPosixFilePermissions(debian.resolve(script).apply { writeText(text) }, PosixFilePermissions.fromString("rwxr-xr-x"))
    }

    /**
     * Creates missing parent folders first.
     */
    private fun write(dir: Path, file: String, text: String) = dir.resolve(file).apply { parent.createDirectories() }.writeText(text)

    /** The packages holding the shared libraries that the ELF files among [files] need and that none of [files] is. */
    private fun dependencies(files: List<Path>): List<String> {
        progress.accept(ProgressReport("Computing dependencies"))
        // A file that fails to parse is logged and skipped, like one that isn't ELF.
        val elfs = files.filter { it.isRegularFile(NOFOLLOW_LINKS) }.mapNotNull { file ->
            runCatching { ElfLibraries.of(file) }.onFailure { Logger.debug { "Not read as ELF: $file ($it)" } }.getOrNull()
        }
        // A library the package carries, by file name, link name or soname, is never a dependency.
        val bundled = files.filter { it.isRegularFile(NOFOLLOW_LINKS) || it.isSymbolicLink() }.map { it.fileName.toString() }.toSet() + elfs.mapNotNull { it.soname }
        // The sorted set removes duplicate library names. distinct then merges libraries held by
        // one package. Unknown libraries are warned about and dropped.
        val depends = elfs.flatMap { it.needs }.filter { it !in bundled }.toSortedSet().mapNotNull { library ->
            index.packageForLibrary(library) ?: null.also { Logger.warn { "No package in the Debian index holds $library, so the package does not depend on it." } }
        }.distinct().sorted()
        progress.accept(ProgressReport("Computing dependencies", completed = 1))
        return depends
    }
}
