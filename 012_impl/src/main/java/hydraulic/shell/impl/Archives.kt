package hydraulic.shell.impl

import hydraulic.progress.ProgressReport
import hydraulic.progress.withProgress
import hydraulic.shell.Shell

import java.io.InputStream
import java.io.OutputStream
import java.nio.file.FileVisitOption
import java.nio.file.Files
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import java.nio.file.Path
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.nio.file.attribute.FileTime
import java.util.concurrent.TimeUnit

import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.fileSize
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.outputStream
import kotlin.io.path.readSymbolicLink

import org.apache.commons.compress.archivers.ar.ArArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.tar.TarConstants
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.compress.compressors.CompressorStreamFactory
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream

/**
 * These are the file type bits of a UNIX mode, ORed with the permission bits into each tar entry's
 * mode. For example, a rwxr-x--- file gets 0100000 or 0750, which is 0100750.
 */
private const val TYPE_FILE = 0x8000 // 0100000
private const val TYPE_DIRECTORY = 0x4000 // 0040000
private const val TYPE_SYMLINK = 0xa000 // 0120000

/**
 * Writes the tree under [source] to the tarball [destination], compressed as its name says (.tar,
 * .tar.gz or .tgz, .tar.xz). Entries are named relative to [source] and sorted, and owner, group and
 * (when set) mtime come from [Shell.tarOptions], so identical trees give identical bytes. Symlinks
 * are stored as links unless [Shell.symLinkFollowing] is ALWAYS_FOLLOW.
 */
fun Shell.tarImpl(source: Path, destination: Path) {
	require(source.isDirectory()) { "Not a directory: $source" }
	val name = destination.fileName.toString()
	val follow = symLinkFollowing == Shell.SymlinkFollowing.ALWAYS_FOLLOW
	// With FOLLOW_LINKS the walk descends into linked directories and reports their targets. The
	// root itself is dropped because it has no relative name.
	val files = Files.walk(source, *(if (follow) arrayOf(FileVisitOption.FOLLOW_LINKS) else emptyArray()))
		.use { paths -> paths.filter { it != source }.toList() }
		.map { source.relativize(it).joinToString("/") to it }
		.sortedBy { it.first }
	val options = tarOptions
	destination.outputStream().buffered().let { compressorFor(name, it) }.let(::TarArchiveOutputStream).use { tar ->
		tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU)
		tar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX)
		for ((relativeName, file) in files.withProgress(progressTracker, ProgressReport("Creating $name"))) {
			// When links are followed, this check is skipped, so a link is archived as whatever it
			// points to.
			val link = !follow && file.isSymbolicLink()
			val directory = !link && file.isDirectory()
			val entry = when {
				link -> TarArchiveEntry(relativeName, TarConstants.LF_SYMLINK).apply {
					linkName = file.readSymbolicLink().toString().replace('\\', '/')
				}
				// The trailing slash is what marks this as a directory entry.
				directory -> TarArchiveEntry("$relativeName/")
				else -> TarArchiveEntry(relativeName).apply { size = file.fileSize() }
			}
			val type = if (link) TYPE_SYMLINK else if (directory) TYPE_DIRECTORY else TYPE_FILE
			// When links are not followed, this reads the link's own permissions.
			entry.mode = type or UNIXModes.getMode(file.getPosixMode(follow))
			entry.setUserId(options.userID)
			entry.setGroupId(options.groupID)
			entry.userName = options.userName
			entry.groupName = options.groupName
			// Whole seconds only, which is all a plain tar header holds.
			val mtime = options.mtime?.epochSecond
				?: file.getLastModifiedTime(*(if (link) arrayOf(NOFOLLOW_LINKS) else emptyArray())).to(TimeUnit.SECONDS)
			entry.setModTime(FileTime.from(mtime, TimeUnit.SECONDS))
			tar.putArchiveEntry(entry)
			// Only regular files carry content, and the bytes copied must match the size set on
			// the entry.
			if (!link && !directory) file.inputStream().use { it.transferTo(tar) }
			tar.closeArchiveEntry()
		}
	}
}

/**
 * The suffix is the only test; the content is never examined.
 */
private fun compressorFor(name: String, output: OutputStream): OutputStream = when {
	name.endsWith(".tar") -> output
	name.endsWith(".tar.gz") || name.endsWith(".tgz") -> GzipCompressorOutputStream(output)
	name.endsWith(".tar.xz") -> XZCompressorOutputStream(output)
	else -> throw IllegalArgumentException("Can't tell the tarball compression from the name $name (expected .tar, .tar.gz, .tgz or .tar.xz)")
}

/**
 * Unpacks [archive] into the directory [into]: zip files (.zip, .msix, .jar), tarballs (.tar, or
 * .tar.* and .tgz in any compression the content shows) and ar archives (.deb, whose members are
 * written as files). Modes, mtimes and symlinks are restored.
 */
fun Shell.extractImpl(archive: Path, into: Path) {
	// Lowercasing lets names such as App.ZIP match.
	val name = archive.fileName.toString().lowercase()
	progressTracker.withProgress("Extracting ${archive.fileName}") {
		into.createDirectories()
		when {
			name.endsWith(".zip") || name.endsWith(".msix") || name.endsWith(".jar") -> unzipImpl(archive, into)
			name.endsWith(".deb") || name.endsWith(".ar") -> extractAr(archive, into)
			// This matches .tar.gz, .tar.bz2 and the like. The zip and ar checks come first, so a
			// name containing both ".zip" and ".tar" is unzipped.
			name.endsWith(".tgz") || ".tar" in name -> extractTar(archive, into, compressed = !name.endsWith(".tar"))
			else -> throw IllegalArgumentException("Unrecognised archive type: $archive")
		}
	}
}

/** Unpacks the zip [zip] into [into], keeping UNIX modes and symlinks where the archive records them. */
fun unzipImpl(zip: Path, into: Path) {
	into.createDirectories()
	// Directory modes are collected here and set only after every entry is written.
	val directoryModes = ArrayList<Pair<Path, Int>>()
	ZipFile.builder().setPath(zip).get().use { file ->
		for (entry in file.entries) {
			val target = entryTarget(into, entry.name)
			val mode = entry.unixMode
			when {
				entry.isDirectory -> {
					target.createDirectories()
					// A mode of 0 means the entry records no UNIX mode, so the directory keeps its
					// default permissions.
					if (mode != 0) directoryModes += target to mode
				}
				entry.isUnixSymlink -> makeSymlink(target, file.getUnixSymlink(entry))
				else -> {
					writeFile(target, file.getInputStream(entry), if (mode != 0) mode else null)
					// A time of -1 means the entry has no time, so the new file's mtime is left as
					// is.
					if (entry.time >= 0) Files.setLastModifiedTime(target, FileTime.fromMillis(entry.time))
				}
			}
		}
	}
	// Directory modes go on last, so a read-only directory doesn't stop its contents being written.
	directoryModes.asReversed().forEach { (dir, mode) -> setMode(dir, mode) }
}

private fun extractTar(archive: Path, into: Path, compressed: Boolean) {
	val directoryModes = ArrayList<Pair<Path, Int>>()
	archive.inputStream().buffered().use { raw ->
		val input = if (compressed) CompressorStreamFactory().createCompressorInputStream(raw) else raw
		val tar = TarArchiveInputStream(input)
		while (true) {
			val entry = tar.nextEntry ?: break
			val target = entryTarget(into, entry.name)
			when {
				entry.isDirectory -> {
					target.createDirectories()
					directoryModes += target to entry.mode
				}
				entry.isSymbolicLink -> makeSymlink(target, entry.linkName)
				// A hard link names another archive entry, so its target goes through the same
				// outside-the-folder check.
				entry.isLink -> {
					target.parent.createDirectories()
					target.deleteIfExists()
					Files.createLink(target, entryTarget(into, entry.linkName))
				}
				else -> {
					// The tar stream ends at the current entry's data, so only this entry's bytes
					// are copied.
					writeFile(target, tar, entry.mode)
					Files.setLastModifiedTime(target, entry.lastModifiedTime)
				}
			}
		}
	}
	// Reversed order sets children before their parents, so a read-only parent does not block
	// setting a child's mode.
	directoryModes.asReversed().forEach { (dir, mode) -> setMode(dir, mode) }
}

private fun extractAr(archive: Path, into: Path) {
	ArArchiveInputStream(archive.inputStream().buffered()).use { ar ->
		while (true) {
			val entry = ar.nextEntry ?: break
			// GNU ar ends member names with a slash.
			writeFile(entryTarget(into, entry.name.removeSuffix("/")), ar, entry.mode)
		}
	}
}

/** Where the entry [name] lands under [into]; names that would leave [into] are refused. */
private fun entryTarget(into: Path, name: String): Path {
	// Leading slashes are stripped so absolute names land under into. normalize collapses "..", so
	// "../x" under /out becomes /x and fails the check below.
	val target = into.resolve(name.trimStart('/')).normalize()
	require(target.startsWith(into.normalize())) { "Archive entry $name points outside $into" }
	return target
}

private fun writeFile(target: Path, content: InputStream, mode: Int?) {
	target.parent.createDirectories()
	// Existing files are overwritten, so extracting again over the same folder works.
	Files.copy(content, target, REPLACE_EXISTING)
	if (mode != null) setMode(target, mode)
}

private fun makeSymlink(target: Path, linkTarget: String) {
	target.parent.createDirectories()
	// createSymbolicLink fails if anything already exists at target, so it is removed first.
	target.deleteIfExists()
	Files.createSymbolicLink(target, target.fileSystem.getPath(linkTarget))
}

private fun setMode(target: Path, mode: Int) {
	// On file systems without POSIX attributes, modes are silently not set.
	if ("posix" in target.fileSystem.supportedFileAttributeViews())
		Files.setPosixFilePermissions(target, UNIXModes.getPermissions(mode))
}
