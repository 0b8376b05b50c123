package hydraulic.shell

import com.github.difflib.DiffUtils
import com.github.difflib.UnifiedDiffUtils
import hydraulic.kotlin.utils.text.toHexString
import hydraulic.progress.IgnoreProgress
import hydraulic.shell.impl.extractImpl
import hydraulic.shell.impl.getPosixMode
import hydraulic.shell.impl.SshConnection
import hydraulic.shell.impl.invokeImpl
import hydraulic.shell.impl.tarImpl
import hydraulic.shell.impl.unzipImpl
import hydraulic.shell.impl.wgetImpl
import hydraulic.shell.impl.zipImpl
import hydraulic.types.progress.Progress
import hydraulic.utils.grabbag.HTTP
import hydraulic.utils.hashing.fingerprint

import java.io.Closeable
import java.io.IOException
import java.io.OutputStream
import java.net.CookieHandler
import java.net.CookieManager
import java.net.URI
import java.net.http.HttpClient
import java.nio.ByteBuffer
import java.nio.file.DirectoryNotEmptyException
import java.nio.file.FileVisitOption
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption.COPY_ATTRIBUTES
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.nio.file.attribute.UserDefinedFileAttributeView
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.time.Instant

import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.fileSize
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.readLines
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.readText
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText

import org.tinylog.kotlin.Logger

/**
 * A working directory plus the file, archive, download and process operations the build tasks run in
 * it. Relative paths and path strings resolve against [dir], which [cd] changes. Closing the shell
 * deletes the directories made by [mktmp] (and ends a remote shell's connection).
 */
class Shell private constructor(private var currentDir: Path, internal val remoteConnection: SshConnection? = null) : Closeable, Progress.Trackable {
	companion object {
		/** A shell whose current directory is [dir], made absolute and created if missing. */
		@JvmStatic
		fun at(dir: Path): Shell = Shell(dir.toAbsolutePath().normalize().createDirectories())

		/**
		 * A shell at the local directory [location], or for `ssh://user@host[:port]` a remote shell at
		 * the user's home directory on that host: commands run there, its paths are the host's files
		 * (over SFTP), and [cp] from a local path uploads.
		 */
		@JvmStatic
		fun at(location: String): Shell {
			if (!location.startsWith("ssh://")) return at(Path.of(location))
			val connection = SshConnection(URI(location))
			return Shell(connection.fileSystem.defaultDir, connection)
		}
	}

	/** Whether archiving, copying and permission calls follow symlinks or treat them as links. */
	enum class SymlinkFollowing { NEVER_FOLLOW, ALWAYS_FOLLOW }

	enum class CompressionLevel { STANDARD, NONE }

	class ZipOptions {
		var compressionLevel: CompressionLevel = CompressionLevel.STANDARD
	}

	/** Owner, group and timestamp stored for every tarball entry; a null [mtime] keeps each file's own. */
	class TarOptions {
		var userID: Long = 0
		var groupID: Long = 0
		var userName: String = ""
		var groupName: String = ""
		var mtime: Instant? = null
	}

	/**
	 * How [wget] fetches. [saveErrors] keeps the body of a non-2xx reply (the call still throws
	 * [HttpException] after saving it). [diskSpacePaddingBytes] is how far a download may exceed the
	 * free space before it is refused.
	 */
	class WgetOptions(
		var userAgent: String = HTTP.getDefaultUserAgent(),
		var headers: Map<String, String> = emptyMap(),
		var saveErrors: Boolean = false,
		var connectTimeoutSeconds: Long = 30,
		var cookieHandler: CookieHandler = CookieManager(),
		var diskSpacePaddingBytes: Long = 0,
	)

	/** The server answered [url] with the non-success [statusCode]. */
	class HttpException(val statusCode: Int, val url: URI) : IOException("HTTP status $statusCode from $url")

	/** Gives the text shown beside a path in a [tree] listing, or null for none. */
	fun interface TreeAnnotator {
		fun annotate(path: Path): String?
	}

	/**
	 * mktmp adds under a lock on this list.
	 */
	private val tempDirs = ArrayList<Path>()

	var symLinkFollowing: SymlinkFollowing = SymlinkFollowing.NEVER_FOLLOW
	val tarOptions = TarOptions()
	val zipOptions = ZipOptions()

	/** The HTTP client of the first [wget]; later downloads reuse it. */
	var lastHttpClient: HttpClient? = null

	override var progressTracker: Progress.Consumer = IgnoreProgress
		private set

	/** Sends progress to [tracker] from now on (null discards it) and returns this shell. */
	override fun trackProgressWith(tracker: Progress.Consumer?): Shell {
		// null becomes IgnoreProgress, so progressTracker is never null.
		progressTracker = tracker ?: IgnoreProgress
		return this
	}

	/** Logs a debug message with tinylog's `{}` placeholders. */
	fun log(format: String, vararg args: Any?) = Logger.debug(format, *args)

	/** Deletes the directories made by [mktmp]. */
	override fun close() {
		tempDirs.forEach { delete(it) }
		tempDirs.clear()
		remoteConnection?.close()
	}

	// ----- Navigation -----

	/** The current directory, absolute. */
	fun dir(): Path = currentDir

	/** [p] resolved against the current directory, without creating anything. */
	fun path(p: String): Path = currentDir.resolve(p).normalize()

	// A path of another file system (a local one in a remote shell) is taken as it is.
	private fun resolve(p: Path): Path = if (p.fileSystem != currentDir.fileSystem) p else currentDir.resolve(p).normalize()

	/** Makes [dir] (created if missing) the current directory and returns it. */
	fun cd(dir: String): Path = cd(path(dir))

	fun cd(dir: Path): Path = resolve(dir).createDirectories().also { currentDir = it }

	/** Runs [block] with [dir] (created if missing) as the current directory, then goes back. */
	fun <T> cd(dir: String, block: () -> T): T = cd(path(dir), block)

	fun <T> cd(dir: Path, block: () -> T): T {
		// Restored in finally, so the directory is back even when block throws, and nested calls
		// unwind in order.
		val previous = currentDir
		cd(dir)
		try {
			return block()
		} finally {
			currentDir = previous
		}
	}

	/** A new empty directory outside the current one, deleted when the shell closes. */
	fun mktmp(): Path = Files.createTempDirectory("shell").also { synchronized(tempDirs) { tempDirs.add(it) } }

	/** Creates [p] with its parents and returns its absolute path. */
	fun mkdir(p: String): Path = path(p).createDirectories()

	fun mkdir(p: Path): Path = resolve(p).createDirectories()

	/** [name] resolved against this path, for `path / "name"` inside a shell's scope. */
	@JvmName("resolveName")
	operator fun Path.div(name: String): Path = this.resolve(name)

	/** [name] resolved against [base]. */
	fun div(base: Path, name: String): Path = base.resolve(name)

	// ----- Files -----

	/**
	 * Copies [from]. A directory's contents are merged into [to], which is created if missing. A file
	 * goes into [to] when that is an existing directory, and otherwise becomes the file [to]. Modes
	 * and timestamps are kept; symlinks stay links unless [symLinkFollowing] is ALWAYS_FOLLOW.
	 */
	fun cp(from: Path, to: Path) = copy(resolve(from), resolve(to), false)

	/** As [cp], where a [to] ending in "/" is always a directory, created if missing. */
	fun cp(from: Path, to: String) = copy(resolve(from), path(to), to.endsWith("/"))

	private fun copy(source: Path, destination: Path, intoDirectory: Boolean) {
		val follow = symLinkFollowing == SymlinkFollowing.ALWAYS_FOLLOW
		// COPY_ATTRIBUTES keeps modes and timestamps; NOFOLLOW_LINKS copies a symlink as a link.
		val linkOptions = if (follow) arrayOf(COPY_ATTRIBUTES) else arrayOf(COPY_ATTRIBUTES, NOFOLLOW_LINKS)
		if (!source.isDirectory()) {
			// Copying a.txt to an existing directory out gives out/a.txt; to "out/x.txt" gives
			// that file, with out made if missing.
			val target = if (intoDirectory || destination.isDirectory())
				destination.createDirectories().resolve(source.fileName.toString())
			else destination.also { it.parent?.createDirectories() }
			Files.copy(source, target, REPLACE_EXISTING, *linkOptions)
			return
		}
		// The relative path goes through a string because resolving a Path of another provider
		// (local into remote) throws.
		fun targetOf(p: Path) = destination.resolve(source.relativize(p).toString())
		val options = if (follow) setOf(FileVisitOption.FOLLOW_LINKS) else emptySet()
		// Int.MAX_VALUE puts no limit on depth.
		Files.walkFileTree(source, options, Int.MAX_VALUE, object : SimpleFileVisitor<Path>() {
			override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
				// The root maps to destination itself (relative path ""), which is how a
				// directory's contents merge into it.
				targetOf(dir).createDirectories()
				return FileVisitResult.CONTINUE
			}

			override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
				Files.copy(file, targetOf(file), REPLACE_EXISTING, *linkOptions)
				return FileVisitResult.CONTINUE
			}

			// A directory's own mode goes on after its contents are in, so a read-only one can be filled.
			override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
				// Rethrows a failure to list the directory instead of skipping its contents.
				if (exc != null) throw exc
				// The root's own mode and time are not put on destination, which may be an
				// existing directory.
				if (dir != source) {
					val target = targetOf(dir)
					if ("posix" in target.fileSystem.supportedFileAttributeViews())
						Files.setPosixFilePermissions(target, dir.getPosixMode(true))
					// Set last, since copying files in changes a directory's modification time.
					Files.setLastModifiedTime(target, Files.getLastModifiedTime(dir))
				}
				return FileVisitResult.CONTINUE
			}
		})
	}

	/** Moves [from] into [to] when that is an existing directory, otherwise renames it to [to]. */
	fun mv(from: Path, to: Path) = move(resolve(from), resolve(to))

	fun mv(from: Path, to: String) = move(resolve(from), path(to))

	fun mv(from: String, to: String) = move(path(from), path(to))

	private fun move(source: Path, destination: Path) {
		// Moving a into an existing directory d gives d/a.
		val target = if (destination.isDirectory()) destination.resolve(source.fileName.toString())
		else destination.also { it.parent?.createDirectories() }
		try {
			Files.move(source, target, REPLACE_EXISTING)
		} catch (e: DirectoryNotEmptyException) {
			// A directory can't be renamed onto another file system or a non-empty directory: copy it, then delete it.
			copy(source, target, false)
			// The source is deleted only once the whole copy has succeeded.
			delete(source)
		}
	}

	/** Deletes [p] and everything under it, without following symlinks. A missing path is fine. */
	fun rm(p: String) = delete(path(p))

	fun rm(p: Path) = delete(resolve(p))

	@OptIn(ExperimentalPathApi::class)
	private fun delete(p: Path) = p.deleteRecursively()

	/** The entries of the current directory, absolute and sorted. */
	fun ls(): List<Path> = ls(currentDir)

	/**
	 * use closes the listing stream, freeing the directory handle.
	 */
	fun ls(dir: Path): List<Path> = Files.list(resolve(dir)).use { it.toList() }.sorted()

	/**
	 * The entries of the directory [patternOrDir], or, when its last part holds a glob (as in
	 * "data.tar*"), the matching entries of the directory before it.
	 */
	fun ls(patternOrDir: String): List<Path> {
		val glob = patternOrDir.substringAfterLast('/')
		if (glob.none { it in "*?[{" }) return ls(path(patternOrDir))
		// The "/" keeps a root glob working: "/x*" leaves "" before the slash, and "" + "/" is the
		// root.
		val dir = if ('/' in patternOrDir) path(patternOrDir.substringBeforeLast('/') + "/") else currentDir
		return Files.newDirectoryStream(dir, glob).use { it.toList() }.sorted()
	}

	/** Whether [p] exists; a dangling symlink counts. */
	fun exists(p: String): Boolean = path(p).exists(NOFOLLOW_LINKS)

	fun readLines(p: Path): List<String> = resolve(p).readLines()

	/** Writes [text] (UTF-8) to [p], creating its directory, and returns the file's absolute path. */
	fun write(p: String, text: String): Path = write(path(p), text)

	fun write(p: Path, text: String): Path = prepareWrite(p).apply { writeText(text) }

	fun write(p: String, bytes: ByteArray): Path = prepareWrite(path(p)).apply { writeBytes(bytes) }

	/**
	 * Creates missing parent directories; a path with no parent is written as is.
	 */
	private fun prepareWrite(p: Path): Path = resolve(p).also { it.parent?.createDirectories() }

	/** A unified diff that turns [a] into [b]; empty when they are the same. */
	fun diff(a: Path, b: Path): String {
		val original = resolve(a).readLines()
		val patch = DiffUtils.diff(original, resolve(b).readLines())
		// Three lines of context; the headers name the paths as given, not resolved.
		return UnifiedDiffUtils.generateUnifiedDiff(a.toString(), b.toString(), original, patch, 3).joinToString("\n")
	}

	/**
	 * A listing of the tree under [root], one entry a line, sorted and indented by depth, with
	 * directories marked by a trailing "/" and [annotator]'s text in brackets. Symlinked directories
	 * are not entered.
	 */
	fun tree(root: Path, annotator: TreeAnnotator = annotateWithNothing()): String = buildString {
		val start = resolve(root)
		fun line(p: Path, name: String, prefix: String) {
			append(prefix).append(name)
			// NOFOLLOW_LINKS, so a symlinked directory gets no "/" and is not entered, which also
			// avoids link loops.
			if (p.isDirectory(NOFOLLOW_LINKS)) append('/')
			annotator.annotate(p)?.let { append(" [").append(it).append(']') }
			append('\n')
		}
		fun children(dir: Path, indent: String) {
			// Sorted by name so the listing is the same on every file system.
			val entries = Files.list(dir).use { it.toList() }.sortedBy { it.fileName.toString() }
			for ((i, p) in entries.withIndex()) {
				val last = i == entries.lastIndex
				// The last child gets "└── " and its children "    "; the others get "├── " and "│
				// " so the line runs on to later siblings.
				line(p, p.fileName.toString(), indent + if (last) "└── " else "├── ")
				if (p.isDirectory(NOFOLLOW_LINKS)) children(p, indent + if (last) "    " else "│   ")
			}
		}
		// A file system root has no file name, so the whole path is shown.
		line(start, start.fileName?.toString() ?: start.toString(), "")
		if (start.isDirectory(NOFOLLOW_LINKS)) children(start, "")
	}

	fun annotateWithNothing() = TreeAnnotator { null }

	/** Annotates with the permission string, such as rwxr-xr-x. */
	fun annotateWithPosix() = TreeAnnotator { getPermissionsAsString(it) }

	/** Annotates regular files with their fingerprint. */
	fun annotateWithFingerprints() = TreeAnnotator { if (it.isRegularFile(NOFOLLOW_LINKS)) it.fingerprint() else null }

	/** Annotates with permissions plus a file's size, or a symlink's target. */
	fun annotateWithMetadata() = TreeAnnotator {
		when {
			// Checked first because isDirectory follows links and would call a link to a directory
			// a directory.
			it.isSymbolicLink() -> "-> ${it.readSymbolicLink()}"
			it.isDirectory() -> getPermissionsAsString(it)
			else -> "${getPermissionsAsString(it)} ${it.fileSize()} bytes"
		}
	}

	// ----- Permissions and attributes -----

	/**
	 * Changes the modes of [p] and everything under it: [fileMode] for files, [dirMode] for
	 * directories. A mode is "" (unchanged), absolute ("rwxr-xr-x") or symbolic ("g-w", "u+x,o=r").
	 * Symlinks are skipped unless [followSymlinks]. Does nothing where the file system has no POSIX modes.
	 */
	fun chmod(p: Path, fileMode: String, dirMode: String, followSymlinks: Boolean = symLinkFollowing == SymlinkFollowing.ALWAYS_FOLLOW) =
		chmodTree(resolve(p), followSymlinks, { applyMode(it, fileMode) }, { applyMode(it, dirMode) })

	fun chmod(p: String, fileMode: String, dirMode: String, followSymlinks: Boolean = symLinkFollowing == SymlinkFollowing.ALWAYS_FOLLOW) =
		chmod(path(p), fileMode, dirMode, followSymlinks)

	/** Sets exactly [filePerms] on files and [dirPerms] on directories under [p]; an empty set leaves those unchanged. */
	fun chmod(p: Path, filePerms: Set<PosixFilePermission>, dirPerms: Set<PosixFilePermission>) =
		chmodTree(resolve(p), symLinkFollowing == SymlinkFollowing.ALWAYS_FOLLOW,
			{ filePerms.ifEmpty { it } }, { dirPerms.ifEmpty { it } })

	private fun chmodTree(
		root: Path,
		follow: Boolean,
		forFile: (Set<PosixFilePermission>) -> Set<PosixFilePermission>,
		forDir: (Set<PosixFilePermission>) -> Set<PosixFilePermission>,
	) {
		// On file systems without POSIX modes, nothing is changed.
		if ("posix" !in root.fileSystem.supportedFileAttributeViews()) return
		fun visit(p: Path) {
			// When following, a link is handled through its target's mode, and a linked directory
			// is entered.
			if (!follow && p.isSymbolicLink()) return
			val directory = p.isDirectory()
			val current = Files.getPosixFilePermissions(p)
			val wanted = if (directory) forDir(current) else forFile(current)
			// Only written when it differs, so unchanged files are not touched.
			if (wanted != current) Files.setPosixFilePermissions(p, wanted)
			// The directory's new mode is set before listing it, so a mode that makes it readable takes effect.
			if (directory) Files.list(p).use { it.toList() }.forEach(::visit)
		}
		visit(root)
	}

	private fun applyMode(current: Set<PosixFilePermission>, mode: String): Set<PosixFilePermission> {
		// An empty mode leaves the permissions unchanged.
		if (mode.isEmpty()) return current
		// Exactly nine characters, as "rwxr-x---", replaces every permission.
		if (absoluteMode.matches(mode)) return PosixFilePermissions.fromString(mode)
		val result = current.toMutableSet()
		for (clause in mode.split(',')) {
			// Each comma clause is applied in turn: "u+x,o=r" adds owner execute, then sets others
			// to read only.
			val (who, op, what) = (symbolicMode.matchEntire(clause) ?: throw IllegalArgumentException("Bad file mode: $mode")).destructured
			// No class letters means all three, so "+x" is "a+x".
			val classes = who.ifEmpty { "a" }.flatMap { if (it == 'a') listOf("OWNER", "GROUP", "OTHERS") else listOf(classNames.getValue(it)) }
			// Class and letter name the enum constant: "g" with "w" is GROUP_WRITE.
			fun perms(letters: String) = classes.flatMap { c -> letters.map { PosixFilePermission.valueOf("${c}_${permissionNames.getValue(it)}") } }
			when (op) {
				"+" -> result += perms(what)
				"-" -> result -= perms(what).toSet()
				else -> {
					// "=" clears rwx for the named classes, then adds the letters: "o=r" on
					// rwxrwxrwx gives rwxrwxr--.
					result -= perms("rwx").toSet()
					result += perms(what)
				}
			}
		}
		return result
	}

	private val absoluteMode = Regex("[r-][w-][x-][r-][w-][x-][r-][w-][x-]")
	private val symbolicMode = Regex("([ugoa]*)([-+=])([rwx]*)")
	private val classNames = mapOf('u' to "OWNER", 'g' to "GROUP", 'o' to "OTHERS")
	private val permissionNames = mapOf('r' to "READ", 'w' to "WRITE", 'x' to "EXECUTE")

	/** The POSIX permissions of [p]; of a symlink itself unless [symLinkFollowing] is ALWAYS_FOLLOW. */
	fun getPermissions(p: Path): Set<PosixFilePermission> =
		resolve(p).getPosixMode(symLinkFollowing == SymlinkFollowing.ALWAYS_FOLLOW)

	fun permissions(p: Path): Set<PosixFilePermission> = getPermissions(p)

	/** The permissions of [p] as a string such as rwxr-xr-x. */
	fun getPermissionsAsString(p: Path): String = PosixFilePermissions.toString(getPermissions(p))

	/**
	 * The user extended attribute [name] of [p], or null if it has none. Where the file system has no
	 * user attributes, they are kept in a hidden file beside [p] instead.
	 */
	fun xattr(p: Path, name: String): String? {
		val file = resolve(p)
		val stored = try {
			// Reads the attribute only where a user-attribute view exists and lists the name.
			xattrView(file)?.takeIf { name in it.list() }?.let { view ->
				ByteBuffer.allocate(view.size(name)).also { view.read(name, it) }.array().decodeToString()
			}
		} catch (e: IOException) {
			// A failed or unsupported read falls back to the hidden file.
			null
		} catch (e: UnsupportedOperationException) {
			null
		}
		return stored ?: xattrFile(file, name).takeIf { it.exists() }?.readText()
	}

	/** Sets the user extended attribute [name] of [p] to [value]. */
	fun xattr(p: Path, name: String, value: String) {
		val file = resolve(p)
		val stored = try {
			// A null view gives null and so false; a write that returns a count gives true.
			xattrView(file)?.write(name, Charsets.UTF_8.encode(value)) != null
		} catch (e: IOException) {
			false
		} catch (e: UnsupportedOperationException) {
			false
		}
		// Attribute sig of a.txt is kept in .a.txt.xattr.sig beside it.
		if (!stored) xattrFile(file, name).writeText(value)
	}

	private fun xattrView(file: Path) = Files.getFileAttributeView(file, UserDefinedFileAttributeView::class.java)

	private fun xattrFile(file: Path, name: String) = file.resolveSibling(".${file.fileName}.xattr.$name")

	/**
	 * The lower-case hex digest of the file [p] for a MessageDigest [algorithm] ("MD5", "SHA-1",
	 * "SHA-256", "SHA-512"), or its fingerprint for "fingerprint".
	 */
	fun hash(p: Path, algorithm: String): String {
		val file = resolve(p)
		if (algorithm == "fingerprint") return file.fingerprint()
		val digest = MessageDigest.getInstance(algorithm)
		// The file is streamed through the digest into a null output, so it is never held in
		// memory whole.
		file.inputStream().use { it.transferTo(DigestOutputStream(OutputStream.nullOutputStream(), digest)) }
		return digest.digest().toHexString()
	}

	fun sha256(p: Path): String = hash(p, "SHA-256")

	// ----- Archives and downloads -----

	/** Zips the contents of the directory [source] into [destination], keeping modes and symlinks. */
	fun zip(source: Path, destination: Path) = zipImpl(resolve(source), resolve(destination))

	/** Unpacks the zip [zip] into [into], keeping modes and symlinks. */
	fun unzip(zip: Path, into: Path) = unzipImpl(resolve(zip), resolve(into))

	/** Unpacks a zip, tarball or ar archive (such as a .deb) into [into]; see [extractImpl]. */
	fun extract(archive: Path, into: String = ".") = extractImpl(resolve(archive), path(into))

	/** Writes the tree under [source] to a tarball compressed as [destination]'s suffix says; see [tarImpl]. */
	fun tar(source: Path, destination: Path) = tarImpl(resolve(source), resolve(destination))

	/**
	 * Downloads [url] and returns the saved file. When [to] is a directory the file is named by the
	 * server's Content-Disposition or the URL; otherwise [to] is the file.
	 */
	fun wget(url: URI, to: Path = dir(), options: WgetOptions = WgetOptions()): Path = wgetImpl(url, resolve(to), options)

	// ----- Processes -----

	/** Runs [command] (see [invokeImpl] for the syntax) and returns its stdout, trimmed. */
	operator fun invoke(command: String): String = invokeImpl(command).trim()

	/** Runs [command] and returns its stdout as a trimmed String, its lines as a List<String>, or Unit. */
	@JvmName("invokeAs")
	inline operator fun <reified T> invoke(command: String): T = invokeReturning(command, T::class.java) as T

	@PublishedApi
	internal fun invokeReturning(command: String, type: Class<*>): Any {
		val stdout = invokeImpl(command)
		return when {
			// Checked first, so Unit discards the output.
			type == Unit::class.java -> Unit
			// Matches List and its supertypes such as Collection, but not Any; trailing empty
			// lines are dropped, so "a\nb\n" gives [a, b].
			type.isAssignableFrom(List::class.java) && type != Any::class.java -> stdout.lines().dropLastWhile { it.isEmpty() }
			// Also matches supertypes of String, Any included, which get the trimmed text.
			type.isAssignableFrom(String::class.java) -> stdout.trim()
			else -> throw IllegalArgumentException("invoke can return String, List<String> or Unit, not ${type.name}")
		}
	}
}
