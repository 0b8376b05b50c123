package hydraulic.conveyor.linux

import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.HTTPServerConfig
import hydraulic.conveyor.config.views.LinuxConfig
import hydraulic.cryptography.PGPClearSigner
import hydraulic.shell.Shell
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists

/**
 * Lays out a Linux package's files as they are installed: the app from [appRoot] in the install
 * path, the [icons] (PNG files by pixel size) in the hicolor theme with a desktop entry for the app,
 * and the `app.linux.symlinks`.
 */
open class LinuxPackageContentsBuilder(protected val config: ConfigAccess, protected val appRoot: Path, protected val icons: Map<Int, Path>) {
    /** The settings a package is made from. */
    interface ConfigAccess {
        val prefix: String
        val installPath: String
        val linux: LinuxConfig
        val fsname: String
        val longFsname: String
        val longFsnameDir: String
        val displayName: String
        val rdnsName: String
        val vendor: String?
        val version: String
        /**
         * E.g. version "1.2" gives "1.2" with revision 0 and "1.2-3" with revision 3.
         */
        val revision: Int
        val http: HTTPServerConfig
        val repoBaseURL: URI
        val urlSchemes: List<String>
        val debianDistro: String
        val compressionLevel: AppConfig.CompressionLevel
        val pgpSigner: PGPClearSigner

        /** The package version: the app's version, followed by "-revision" unless the revision is 0. */
        val versionString: String get() = if (revision == 0) version else "$version-$revision"
    }

    /** The installed path of the app's main program, `app.linux.main-binary` in the install path. */
    val mainProgram: String
        get() = config.installPath + "/" + checkNotNull(config.linux.mainBinary) { "app.linux.main-binary is not set." }

    /** The desktop entry starting the app, showing [icon] (a theme icon name or a path). */
    fun desktopEntry(icon: String = config.rdnsName): String = buildString {
        appendLine("[Desktop Entry]")
        appendLine("Type=Application")
        appendLine("Name=${config.displayName}")
        // %U lets the desktop pass the URLs or files the app is opened with.
        appendLine("Exec=$mainProgram %U")
        appendLine("Icon=$icon")
        appendLine("Terminal=false")
        if (config.urlSchemes.isNotEmpty())
            // E.g. ["myapp", "x"] gives "MimeType=x-scheme-handler/myapp;x-scheme-handler/x;".
            appendLine("MimeType=" + config.urlSchemes.joinToString("") { "x-scheme-handler/$it;" })
    }

    /** Lays the package's files out in [dir], which stands for the filesystem root. */
    open fun build(dir: Path) {
        val shell = Shell.at(dir)
        // The leading slash is dropped so the path lands inside dir; resolving an absolute path
        // would leave dir.
        shell.cp(appRoot, config.installPath.removePrefix("/"))
        if (icons.isNotEmpty()) {
            // E.g. the prefix "/usr" gives "usr/share".
            val share = config.prefix.removePrefix("/") + "/share"
            for ((size, png) in icons)
                shell.cp(png, "$share/icons/hicolor/${size}x$size/apps/${config.rdnsName}.png")
            shell.write("$share/applications/${config.rdnsName}.desktop", desktopEntry())
        }
        for (symlink in config.linux.symlinks) {
            // E.g. "bin/app -> /opt/app/bin/app". A line with no "->" or with more than one fails.
            val (name, target) = symlink.split("->").map { it.trim() }.also { require(it.size == 2) { "Not a 'link -> target' symlink: $symlink" } }
            // A relative link name is in the install path.
            val link = dir.resolve((if (name.startsWith("/")) name else config.installPath + "/" + name).removePrefix("/"))
            link.parent.createDirectories()
            // Removes a copied file or link of the same name, which would make createSymbolicLink
            // fail.
            link.deleteIfExists()
            // The target is kept as given, not resolved against dir, so it points at the installed
            // location.
            Files.createSymbolicLink(link, Path.of(target))
        }
    }
}
