/*
 * Zips a directory tree into one archive, compressing file contents in parallel with
 * commons-compress. The tree is first walked into a list, following links only under
 * ALWAYS_FOLLOW. Each path becomes a ZipArchiveEntry with Unix mode, time and size. Directory
 * entries are written straight into the archive on the calling thread. File and symlink entries go
 * to the ParallelScatterZipCreator, whose pool threads compress into temporary fragment files
 * beside the destination. writeTo then appends those fragments to the archive, and the finally
 * block shuts the pool and closes both outputs.
 */
package hydraulic.shell.impl

import hydraulic.progress.ProgressReport
import hydraulic.progress.withProgress
import hydraulic.shell.Shell

import java.nio.channels.FileChannel
import java.nio.file.FileVisitOption
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption.CREATE
import java.nio.file.StandardOpenOption.TRUNCATE_EXISTING
import java.nio.file.StandardOpenOption.WRITE
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry

import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.readAttributes
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.relativeTo

import org.apache.commons.compress.archivers.zip.ParallelScatterZipCreator
import org.apache.commons.compress.archivers.zip.UnixStat
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.apache.commons.compress.parallel.ScatterGatherBackingStore
import org.apache.commons.compress.parallel.ScatterGatherBackingStoreSupplier

fun Shell.zipImpl(
	source: Path,
	destination: Path,
) {
	// Throws IllegalArgumentException when source is not a directory.
	require(source.isDirectory())
	// writeTo shuts the pool down; the finally block does so when a failure comes first.
	val executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors())
	val zipCreator = ParallelScatterZipCreator(
		executorService,
		object: ScatterGatherBackingStoreSupplier {
			private val count = AtomicInteger()
			override fun get(): ScatterGatherBackingStore {
				// For destination /out/a.zip this yields /out/.a.zip-fragment-1, -2 and so on,
				// with one counter for each zipImpl call.
				return NIOScatterGatherBackingStore(destination.parent / ".${destination.fileName}-fragment-${count.incrementAndGet()}")
			}
		}
	)
	// TRUNCATE_EXISTING makes an existing archive at destination be overwritten, not appended to.
	val destinationChannel = FileChannel.open(destination, WRITE, TRUNCATE_EXISTING, CREATE)
	val zip = ZipArchiveOutputStream(destinationChannel)
	try {
		progressTracker.withProgress("Preparing to zip file tree") {
			Files
				.walk(source, *(if(symLinkFollowing == Shell.SymlinkFollowing.ALWAYS_FOLLOW) arrayOf(FileVisitOption.FOLLOW_LINKS) else emptyArray()))
				.use { targets -> targets.toList() }
		}
			.withProgress(progressTracker, ProgressReport("Zip: Compressing files"))
			.forEach { target ->
				if(target == source) return@forEach
				// Gives zip-style separators on Windows, e.g. "sub\file.txt" becomes
				// "sub/file.txt".
				var relativeName = target.relativeTo(source).toString().replace('\\', '/')
				// The trailing slash is what makes ZipArchiveEntry treat the name as a directory;
				// a symlink to a directory gets none and is stored as a link.
				if(!target.isSymbolicLink() && target.isDirectory() && !relativeName.endsWith('/')) {
					relativeName = "$relativeName/"
				}
				val entry = ZipArchiveEntry(relativeName)
				entry.unixMode = UNIXModes.getMode(target.getPosixMode(false))
				if(target.isSymbolicLink()) {
					//Unix file type bits for a symbolic link
					entry.unixMode = entry.unixMode or UnixStat.LINK_FLAG
				} else {
					//Unix regular file type bit in the upper half of the external attributes
					entry.externalAttributes = entry.externalAttributes or 0x80000000L
				}
				// A symlink's own time and size (that of the path it holds), so a dangling link is zipped too.
				val attributes = target.readAttributes<BasicFileAttributes>(LinkOption.NOFOLLOW_LINKS)
				entry.setLastModifiedTime(attributes.lastModifiedTime())
				entry.size = attributes.size()
				entry.method = when(zipOptions.compressionLevel) {
					Shell.CompressionLevel.STANDARD -> ZipEntry.DEFLATED
					Shell.CompressionLevel.NONE -> ZipEntry.STORED
				}
				// Because writeTo appends the parallel entries later, every directory entry
				// precedes all file and symlink entries in the archive.
				if(entry.isDirectory && !entry.isUnixSymlink) {
					//This guarantees this entry's LFH is written before its children's.
					zip.putArchiveEntry(entry)
					zip.closeArchiveEntry()
				} else {
					// The stream supplier runs later on a pool thread, so each file is opened only
					// when its entry is compressed.
					zipCreator.addArchiveEntry(entry) {
						//A symlink entry stores its link target as the content.
						if(entry.isUnixSymlink)
							target.readSymbolicLink().toString()
								.replace('\\', '/')
								.byteInputStream()
						else target.inputStream().buffered()
					}
				}
			}
		progressTracker.withProgress("Zip: Combining files") {
			zipCreator.writeTo(zip)
		}
	} finally {
		executorService.shutdown()
		// zip.close runs after the pool shutdown so that the archive is finished even when the
		// walk or writeTo failed.
		zip.close()
		destinationChannel.close()
	}
}
