package hydraulic.factory.config

import hydraulic.factory.builds.Build
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.kotlin.utils.text.toHexString
import hydraulic.shell.Shell
import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.error.UserError
import java.io.IOException
import java.net.URI
import java.nio.file.FileSystems
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption.COPY_ATTRIBUTES
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.name
import org.tinylog.kotlin.Logger

/**
 * A cached tree laid out from inputs (see [InputDefinition]) that [calculateImports] names:
 * - a file is copied to the root, or to its `to` destination;
 * - a directory's contents are copied to the root, or to `to`;
 * - an archive (`.zip`, `.tar`, `.tar.gz`, `.tgz`, `.tar.xz`, `.tar.bz2`) is always extracted and
 *   laid out like a directory; other files, jars included, are copied as they are;
 * - a glob's matches are copied to the root, or into the directory `to`, keeping their paths below
 *   the glob's leading literal directories (a matched directory brings its contents);
 * - a URL is downloaded, then laid out as the file (or archive) it names; `file:` URLs are paths.
 *
 * A `to` ending in `/` is a directory to put the file, directory or archive in under its own name
 * (an archive's name without its suffix). Remap rules (see [Remap]) apply to the paths of the files
 * an input brings in, before `to`. Later inputs overwrite earlier ones.
 *
 * A path that doesn't exist goes to [handleMissingInput]; an input that brings in no files is an
 * error unless it is optional or [zeroImportsAreAnError] is false. The cache key lists the inputs
 * with the names, sizes and modification times of their files, so editing an input rebuilds.
 */
abstract class AbstractLayoutTreeTask(build: Build, version: Int) : CachedTreeTask(build, version) {
    /** Whether an input that brings in no files fails the build. */
    var zeroImportsAreAnError: Boolean = true

    private val definitions = ArrayList<InputDefinition>()
    private var calculated = false

    /** Names the inputs with [importFromInputDefinitions] and [importURL]. Called once, before the cache key is needed. */
    protected abstract fun calculateImports()

    private val imports: List<InputDefinition>
        get() {
            // The flag is set before the call, so reading the inputs from inside calculateImports
            // returns the partial list instead of recursing.
            if (!calculated) {
                calculated = true
                calculateImports()
            }
            return definitions
        }

    /** Adds the inputs [defs]. */
    protected fun importFromInputDefinitions(defs: List<InputDefinition>) {
        definitions += defs
    }

    /** Adds the download of [source], laid out with the [remap] rules. */
    protected fun importURL(source: URI, remap: List<String> = emptyList()) {
        definitions += InputDefinition(source.toString(), remap = remap)
    }

    /** Called for an input path that doesn't exist: an optional one is skipped, any other fails the build. */
    open fun handleMissingInput(src: Path, optional: Boolean) {
        if (optional) {
            Logger.info { "Skipping the optional input $src, which doesn't exist." }
            return
        }
        val explained = ExtendedNoSuchFileException(src, null)
        // The message suggests the most similar existing file name when one is found.
        throw UserError("Input doesn't exist or isn't readable: $src" + (explained.mostSimilarFileName?.let { "\nDid you mean: $it" } ?: ""), explained)
    }

    override fun getCacheKey(): String = buildString {
        append("Layout of:\n")
        // Downloads contribute only their URL, because their stamp is empty.
        for (def in imports) append("- ").append(def).append(' ').append(stamp(def)).append('\n')
        // The flag changes what the build accepts, so it is part of the key.
        if (!zeroImportsAreAnError) append("Inputs may match no files.\n")
    }

    override fun build(shell: Shell) {
        val root = shell.dir()
        for (def in imports) {
            // A missing or skipped input is passed over, not counted as zero files.
            val count = layOut(def, root, shell) ?: continue
            Logger.debug { "Input $def brought in $count files." }
            if (count == 0 && zeroImportsAreAnError && !def.optional)
                throw UserError("The input '$def' matched no files.")
        }
    }

    /** Copies [def]'s files into [root] and returns how many, or null if its path was missing. */
    private fun layOut(def: InputDefinition, root: Path, shell: Shell): Int? {
        val remap = Remap(def.remap)
        // Each file with where it goes, or null where a remap rule dropped it.
        val files: List<Pair<Path, String?>> = if (def.isGlob) {
            // A glob's `to` is always a directory: "lib" and "lib/" both put a match at
            // "lib/<path>".
            val under = def.to?.trimEnd('/')?.let { "$it/" } ?: ""
            globMatches(def).flatMap { (match, relative) -> filesOf(match, relative) }
                .map { (file, relative) -> file to remap.apply(relative)?.let { under + it } }
        } else {
            val path = localPathOf(def, shell) ?: return null
            val archiveName = archiveBaseName(path.name)
            if (path.isDirectory() || archiveName != null) {
                // An archive is extracted into a fresh temporary directory and then laid out like
                // a directory.
                val contents = if (archiveName == null) path else shell.mktmp().also { shell.extract(path, it.toString()) }
                val prefix = when {
                    def.to == null -> ""
                    // For example, `to` "libs/" with "foo.tar.gz" gives "libs/foo/...".
                    def.to.endsWith("/") -> def.to + (archiveName ?: path.name) + "/"
                    else -> def.to + "/"
                }
                walk(contents).map { (file, relative) -> file to remap.apply(relative)?.let { prefix + it } }
            } else {
                // Without a trailing `/`, `to` is the whole destination name. The remapped name
                // then only decides whether the file is dropped.
                listOf(path to remap.apply(path.name)?.let { name ->
                    when {
                        def.to == null -> name
                        def.to.endsWith("/") -> def.to + name
                        else -> def.to
                    }
                })
            }
        }
        var count = 0
        for ((file, destination) in files) {
            if (destination == null) continue
            val target = root.resolve(destination).normalize()
            // Checking after normalising catches ".." segments. A destination that resolves to the
            // root itself is refused too.
            if (!target.startsWith(root) || target == root)
                throw UserError("The input '$def' would put $file outside the output, at $destination.")
            target.parent.createDirectories()
            // REPLACE_EXISTING lets later inputs overwrite earlier ones; NOFOLLOW_LINKS copies a
            // symlink as a link.
            Files.copy(file, target, REPLACE_EXISTING, COPY_ATTRIBUTES, NOFOLLOW_LINKS)
            count++
        }
        return count
    }

    /** The local file [def] names, downloaded first if it is a URL; null if it is missing (or an optional download failed). */
    private fun localPathOf(def: InputDefinition, shell: Shell): Path? {
        if (def.isDownload) {
            return try {
                shell.wget(URI(def.from), shell.mktmp())
            } catch (e: IOException) {
                if (!def.optional) throw UserError("Could not download ${def.from}: ${e.message ?: e}", e)
                Logger.info { "Skipping the optional input ${def.from}, which couldn't be downloaded: $e" }
                null
            }
        }
        val path = def.localPath()
        // NOFOLLOW_LINKS means a dangling symlink still counts as existing.
        if (path.exists(NOFOLLOW_LINKS)) return path
        handleMissingInput(path, def.optional)
        return null
    }

    /** A stamp of [def]'s current files for the cache key: a hash of their names, sizes and modification times. */
    private fun stamp(def: InputDefinition): String {
        if (def.isDownload) return ""
        val paths = if (def.isGlob) globMatches(def) else {
            val path = def.localPath()
            // A missing path gets its own stamp, so the key changes once the path appears.
            if (!path.exists(NOFOLLOW_LINKS)) return "[missing]"
            listOf(path to path.name)
        }
        val digest = MessageDigest.getInstance("SHA-256")
        for ((path, relative) in paths) {
            for ((file, name) in filesOf(path, relative)) {
                val attributes = Files.readAttributes(file, BasicFileAttributes::class.java, NOFOLLOW_LINKS)
                // NUL separators keep fields from running together, e.g. name "a" with size 12
                // versus name "a1" with size 2.
                digest.update("$name\u0000${attributes.size()}\u0000${attributes.lastModifiedTime().toMillis()}\n".toByteArray())
            }
        }
        // The first 12 bytes of the digest.
        return "[" + digest.digest().copyOf(12).toHexString() + "]"
    }

    /** The files and directories [def]'s glob matches, with their paths below the glob's leading literal directories. */
    private fun globMatches(def: InputDefinition): List<Pair<Path, String>> {
        // Backslashes become `/`, so paths written with either separator split the same way.
        val segments = def.from.replace('\\', '/').split('/')
        val literal = segments.takeWhile { segment -> segment.none { it in Remap.GLOB_CHARS } }
        val base = InputDefinition(literal.joinToString("/").ifEmpty { "." }, base = def.base).resolvePath()
        // A missing base directory matches nothing, which counts as zero imports.
        if (!base.isDirectory()) return emptyList()
        val matcher = FileSystems.getDefault().getPathMatcher("glob:" + segments.drop(literal.size).joinToString("/"))
        val matches = ArrayList<Pair<Path, String>>()
        Files.walkFileTree(base, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                // A matched directory is taken whole; skipping its subtree stops its files being
                // matched a second time.
                if (dir == base || !matcher.matches(base.relativize(dir))) return FileVisitResult.CONTINUE
                matches += dir to base.relativize(dir).joinToString("/")
                return FileVisitResult.SKIP_SUBTREE
            }

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                if (matcher.matches(base.relativize(file))) matches += file to base.relativize(file).joinToString("/")
                return FileVisitResult.CONTINUE
            }
        })
        // Sorting by relative path keeps both the layout order and the stamp stable.
        return matches.sortedBy { it.second }
    }

    private companion object {
        private val ARCHIVE_SUFFIXES = listOf(".zip", ".tar", ".tar.gz", ".tgz", ".tar.xz", ".tar.bz2")

        /** The name of [fileName] without its archive suffix, or null if it isn't an archive. */
        fun archiveBaseName(fileName: String): String? =
            ARCHIVE_SUFFIXES.firstOrNull { fileName.lowercase().endsWith(it) }?.let { fileName.dropLast(it.length) }

        /** The files and symlinks under [dir] (not following links), with their `/`-separated paths below it. */
        fun walk(dir: Path): List<Pair<Path, String>> = Files.walk(dir).use { paths ->
            paths.filter { !it.isDirectory(NOFOLLOW_LINKS) }.map { it to dir.relativize(it).joinToString("/") }.toList()
        }.sortedBy { it.second }

        /** [path] as [relative], or, for a directory (not following links), the files under it with their paths below [relative]. */
        fun filesOf(path: Path, relative: String): List<Pair<Path, String>> =
            if (path.isDirectory(NOFOLLOW_LINKS)) walk(path).map { (file, inner) -> file to "$relative/$inner" } else listOf(path to relative)
    }
}
