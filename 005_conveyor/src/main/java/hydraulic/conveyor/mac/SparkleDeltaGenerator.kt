/*
 * Builds a Sparkle binary delta that turns one directory tree into another. createDelta opens the
 * output file, and createDeltaImpl hashes both trees with hashTree, matches their entries by
 * relative path and collects a list of path-and-Command pairs. Larger changed files are diffed
 * with bsdiff in parallel futures. The pairs are then written in a fixed order: an uncompressed
 * header, then inside an XZ stream the version, both tree hashes, a NUL-separated path table, one
 * command record per path, an end marker, and last each command's blob in the same order.
 * BinaryDiff blobs are read from patch files in a temporary directory, so those files must stay
 * readable until the blobs are written.
 */
package hydraulic.conveyor.mac

import hydraulic.cryptography.sha1
import hydraulic.kotlin.utils.fasterTransferTo
import hydraulic.kotlin.utils.text.toHexString
import hydraulic.progress.forEachWithProgress
import hydraulic.progress.withProgressTrackedFutures
import hydraulic.shell.Shell
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.unreachable

import io.sigpipe.jbsdiff.Diff

import java.io.OutputStream
import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission.*
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException

import kotlin.io.path.inputStream
import kotlin.io.path.isRegularFile
import kotlin.io.path.outputStream
import kotlin.io.path.relativeTo

import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream
import org.apache.commons.io.FileUtils
import org.apache.poi.util.LittleEndianOutputStream
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.Logger

/**
 * Serializes the changes between two directory trees to the Sparkle binary delta format.
 *
 * The output consists of:
 *
 * - A header with the magic and the compression settings, followed by the compressed body.
 * - The hashes of the source and destination trees.
 * - A table of contents listing the affected paths.
 * - A 'commands' area, where each operation is encoded as a byte followed by its parameters.
 * - An area of blobs: binary diffs, extracted file contents or symlink targets.
 *
 * Note that currently hard links are treated like regular files.
 */
class SparkleDeltaGenerator(private val compression: Compression = Compression.LZMA) {
    /**
     * The constructor throws IllegalStateException for any other mode, because createDeltaImpl
     * always compresses the body with XZ whatever mode byte it writes into the header.
     */
    init {
        check(compression == Compression.LZMA) { "Currently only Sparkle's default compression is supported." }
    }

    /**
     * Carries both input paths so that the out-of-memory handler in createDeltaImpl can report the
     * sizes of the two files being diffed.
     */
    private class DeltaException(val before: Path, val after: Path, cause: Throwable) :
        Exception("Failed to generate delta for ${before.fileName}", cause)

    companion object {
        /**
         * These four ASCII bytes open the file and are written before compression starts.
         */
        private val sparkleDeltaMagic = "spk!".toByteArray()
        /**
         * Written as the first four bytes inside the compressed body, ahead of the two tree
         * hashes.
         */
        private val encodedVersion = byteArrayOf(3, 0, 1, 0)
        /**
         * This is the length of a SHA-1 digest, and it sizes the filler hash that hashFile gives
         * to directories.
         */
        private const val sha1HashSize = 20

        /**
         * Permissions reported for every symlink.
         */
        private const val DEFAULT_SYMLINK_PERMISSIONS: UShort = 0b111_101_101u // 755

        /**
         * Changed regular files smaller than this many bytes are sent whole as Extract. For
         * example, a 4095-byte file is extracted, while a 4096-byte file is diffed.
         */
        private const val MIN_FILE_SIZE_FOR_CREATING_DELTA = 4096

        /**
         * Called once for each entry that hashTree includes, in sorted path order, with the
         * leading-slash relative path, the real path and that entry's own hash.
         */
        @VisibleForTesting
        fun interface HashTreeVisitor {
            fun visit(relativePath: String, originalPath: Path, hash: ByteArray)
        }

        /**
         * Computes the SHA-1 of a serialized listing of the tree, so two trees that differ in any
         * included path, content, type or permission bits give different results. The visitor lets
         * the caller keep each entry's path and hash without walking the tree again.
         */
        @VisibleForTesting
        fun hashTree(
            root: Path,
            progress: Progress.Consumer? = null,
            message: String? = null,
            visitor: HashTreeVisitor = HashTreeVisitor { _, _, _ -> }
        ): ByteArray {
            // Records are never stored. They are only streamed through the digest into a null
            // stream, and the digest is read once the walk ends.
            DigestOutputStream(OutputStream.nullOutputStream(), MessageDigest.getInstance("SHA-1")).use { digestStream ->
                LittleEndianOutputStream(digestStream).use { stream ->
                    Shell.at(root).use { shell ->
                        Files.walk(shell.dir()).sorted { a, b -> a.compareTo(b) }.forEachWithProgress(progress, message) { file ->
                            if (file == root) return@forEachWithProgress
                            // Entries that are not directories, symlinks or regular files, such as
                            // sockets or pipes, are left out of both the hash and the visitor. As
                            // a result, createDeltaImpl never sees them.
                            if (!Files.isDirectory(file, NOFOLLOW_LINKS) && !Files.isSymbolicLink(file) && !Files.isRegularFile(file, NOFOLLOW_LINKS))
                                return@forEachWithProgress
                            // The record for each entry is its 20-byte hash, the path bytes with
                            // no terminator, then the type code and the permission bits as
                            // little-endian shorts.
                            val hash = hashFile(file)
                            stream.write(hash)
                            // The leading slash makes every key look like "/Contents/Info.plist".
                            // The same string becomes a table-of-contents entry in
                            // createDeltaImpl.
                            val relativePath = "/" + normalizeForHFSPlus(file.relativeTo(root))
                            stream.write(relativePath.toByteArray())
                            stream.writeShort(fileType(file).toInt())
                            stream.writeShort(permissionsAsBits(file).toInt())
                            visitor.visit(relativePath, file, hash)
                        }
                    }
                    return digestStream.messageDigest.digest()
                }
            }
        }

        /**
         * Turns the nine POSIX permission flags into the usual octal bit layout. For example,
         * OWNER_READ, OWNER_WRITE, GROUP_READ and OTHERS_READ give 0b110_100_100, which is 0644.
         */
        private fun permissionsAsBits(path: Path): UShort = Shell.at(Path.of(".")).use { shell ->
            if (Files.isSymbolicLink(path)) {
                // Symlinks always report the default permissions.
                DEFAULT_SYMLINK_PERMISSIONS
            } else {
                // Each flag ORs in its own bit, so the order of the set does not matter and
                // duplicate flags change nothing.
                var permissionBits = 0
                for (perm in shell.getPermissions(path)) {
                    permissionBits = permissionBits or when (perm) {
                        OWNER_READ -> 0b100_000_000 // 00400
                        OWNER_WRITE -> 0b010_000_000 // 00200
                        OWNER_EXECUTE -> 0b001_000_000 // 00100
                        GROUP_READ -> 0b000_100_000 // 00040
                        GROUP_WRITE -> 0b000_010_000 // 00020
                        GROUP_EXECUTE -> 0b000_001_000 // 00010
                        OTHERS_READ -> 0b000_000_100 // 00004
                        OTHERS_WRITE -> 0b000_000_010 // 00002
                        OTHERS_EXECUTE -> 0b000_000_001 // 00001
                        else -> 0
                    }
                }
                // The result always fits in nine bits, so converting it to UShort loses nothing.
                permissionBits.toUShort()
            }
        }

        /**
         * Adds file-type bits to the permission bits to form the mode that Extract and diffed
         * files carry. For example, a regular file with 0644 gives 0b1000_000_000_000_000 or 0644,
         * which is octal 0100644.
         */
        private fun unixMode(path: Path): UShort {
            val bits = permissionsAsBits(path).toInt()
            return (bits or when {
                // The directory check comes first and uses NOFOLLOW_LINKS, so a symlink to a
                // directory falls through to the symlink case.
                Files.isDirectory(path, NOFOLLOW_LINKS) -> 0b100_000_000_000_000 // S_IFDIR Tar/posix/zip/libc
                Files.isSymbolicLink(path) -> -0b110_000_000_000_000 // S_IFLNK
                Files.isRegularFile(path, NOFOLLOW_LINKS) -> 0b1000_000_000_000_000 // libc, tar, zip
                else -> unreachable()
            }).toUShort()
        }

        /**
         * The file type codes used in the Sparkle format.
         */
        private fun fileType(path: Path): Short {
            // The checks run in the same order as in unixMode and hashFile, so an entry gets the
            // same classification in all three.
            return when {
                Files.isDirectory(path, NOFOLLOW_LINKS) -> 1
                Files.isSymbolicLink(path) -> 12
                Files.isRegularFile(path, NOFOLLOW_LINKS) -> 8
                else -> unreachable()
            }
        }

        /**
         * Used only by hashTree. Two symlinks hash equal when their normalized target strings are
         * equal, whatever those targets point at.
         */
        private fun hashFile(path: Path): ByteArray {
            return when {
                Files.isDirectory(path, NOFOLLOW_LINKS) ->
                    // Directories have no contents, so they get a fixed filler hash.
                    ByteArray(sha1HashSize) { 0xDD.toByte() }
                // The target is normalized with normalizeForHFSPlus first, so this hash matches
                // how Extract later writes the target.
                Files.isSymbolicLink(path) -> normalizeForHFSPlus(Files.readSymbolicLink(path)).toByteArray().sha1()
                Files.isRegularFile(path, NOFOLLOW_LINKS) -> path.digestToByteArray("SHA-1")
                else -> unreachable()
            }
        }
    }

    /**
     * Used only for trace messages. For example, 0b111_101_101 shows as "755".
     */
    private val UShort.octal: String get() = Integer.toOctalString(toInt())

    // Runs the block and logs at trace level how long it took.
    private inline fun <T> traceElapsed(message: String, block: () -> T): T {
        // The finally block logs the time even when the block throws. Integer division truncates,
        // so 1_999_999 ns shows as 1 msec.
        val start = System.nanoTime()
        try {
            return block()
        } finally {
            val millis = (System.nanoTime() - start) / 1_000_000
            Logger.trace { "$message [finished, took $millis msec]" }
        }
    }

    // Runs the block and logs at debug level how long it took.
    private inline fun <T> debugElapsed(message: String, block: () -> T): T {
        // This works like traceElapsed but logs at debug level. It wraps each bsdiff run, so slow
        // diffs show up at debug level.
        val start = System.nanoTime()
        try {
            return block()
        } finally {
            val millis = (System.nanoTime() - start) / 1_000_000
            Logger.debug { "$message [finished, took $millis msec]" }
        }
    }

    /**
     * The buffered file stream is closed when createDeltaImpl returns or throws. On failure, a
     * partly written output file is left in place.
     */
    fun createDelta(src: Path, dest: Path, output: Path, progress: Progress.Consumer? = null, title: String = "") {
        output.outputStream().buffered().use { createDeltaImpl(src, dest, it, progress, title) }
    }

    /**
     * The order of writes is fixed: the header, the hashes, the path table, the command records,
     * the end marker and then the blobs. The i-th blob belongs to the i-th command.
     */
    private fun createDeltaImpl(src: Path, dest: Path, output: OutputStream, progress: Progress.Consumer?, title: String) {
        Shell.at(Path.of(".")).use { shell ->

            val tmpDir = shell.mktmp()
            // The magic and the two compression bytes go out raw, before the XZ stream wraps
            // rawStream. Each int is written as a single byte.
            LittleEndianOutputStream(output).use { rawStream ->
                // Write pre-compression header (magic, compression).
                rawStream.write(sparkleDeltaMagic)
                // Only mode and level are read here. With the LZMA default that the constructor
                // enforces, this writes the LZMA pair.
                rawStream.write(compression.mode)
                rawStream.write(compression.level)

                // Everything written through this stream is XZ-compressed. Closing it finishes the
                // XZ stream, and that must happen before the output file is closed.
                LittleEndianOutputStream(XZCompressorOutputStream(rawStream)).use { stream ->
                    // Write post-compression header (sparkle version, before-tree hash, after-tree hash).
                    stream.write(encodedVersion)

                    // Hash both trees
                    val aTree = sortedMapOf<String, Path>()
                    // The hashes are kept by relative path so unchanged regular files can be found
                    // without hashing them again.
                    val aHashes = mutableMapOf<String, ByteArray>()
                    // The sorted maps make later iteration run in path order, so a directory's key
                    // comes before the keys of its children.
                    val aTreeHash = hashTree(src, progress, title + "Computing hash of source tree") { path: String, p: Path, h: ByteArray ->
                        aTree[path] = p
                        aHashes[path] = h
                    }
                    // Both trees must be fully walked before any command is chosen, because
                    // deletions need the complete key sets.
                    val bTree = sortedMapOf<String, Path>()
                    val bHashes = mutableMapOf<String, ByteArray>()
                    val bTreeHash = hashTree(dest, progress, title + "Computing hash of destination tree") { path: String, p: Path, h: ByteArray ->
                        bTree[path] = p
                        bHashes[path] = h
                    }
                    // The source hash comes first and the destination hash second, right after the
                    // version bytes.
                    stream.write(aTreeHash)
                    stream.write(bTreeHash)
                    Logger.trace { "Source hash: ${aTreeHash.toHexString()}" }
                    Logger.trace { "Destination hash: ${bTreeHash.toHexString()}" }

                    // Now figure out the set of operations to get from tree A to B.
                    val commands = mutableListOf<Pair<String, Command>>()

                    // First add deletions.
                    for (removed in aTree.keys - bTree.keys) {
                        Logger.trace { "Deleting: $removed" }
                        commands.add(removed to Command.Delete)
                    }

                    // Now marshal updates.
                    val deferredCommands = mutableListOf<CompletableFuture<Pair<String, Command>>>()
                    // Visits every destination path in sorted order. Each branch below either adds
                    // one command, adds nothing, or queues a diff future.
                    for ((relativePath, bFile) in bTree) {
                        Logger.trace { "Processing: $relativePath" }
                        val aFile = aTree[relativePath]
                        // A path that is new in the destination is extracted whole, whether it is
                        // a file, directory or symlink.
                        if (aFile == null) {
                            Logger.trace { "Adding: $relativePath" }
                            commands.add(relativePath to Command.Extract(bFile))
                            continue
                        }

                        if (Files.isDirectory(bFile, NOFOLLOW_LINKS)) {
                            if (!Files.isDirectory(aFile, NOFOLLOW_LINKS)) {
                                Logger.trace { "Changing to directory: $relativePath" }
                                // A path that turned into a directory gets Combined(Delete,
                                // Extract), whose code is 0x01 or 0x02, which is 0x03. Extract
                                // writes only the mode for a directory.
                                commands.add(relativePath to Command.Combined(Command.Delete, Command.Extract(bFile)))
                            } else {
                                val bPerms = permissionsAsBits(bFile)
                                val aPerms = permissionsAsBits(aFile)
                                // Directories have no contents, so a permission change is the only
                                // update that can apply to them.
                                if (bPerms != aPerms) {
                                    Logger.trace { "Changing directory permissions: $relativePath (${aPerms.octal} -> ${bPerms.octal})" }
                                    commands.add(relativePath to Command.ModifyPermissions(bPerms))
                                } else {
                                    Logger.trace { "No changes in directory: $relativePath" }
                                }
                            }
                            continue
                        }

                        // Symlinks are checked with isSymbolicLink, so a link is never treated as
                        // the file or directory it points to.
                        if (Files.isSymbolicLink(bFile)) {
                            if (!Files.isSymbolicLink(aFile)) {
                                // It could have been e.g. the same filepath used to be a file but is now a symlink.
                                Logger.trace { "Changing to symlink: $relativePath" }
                                commands.add(relativePath to Command.Combined(Command.Delete, Command.Extract(bFile)))

                                // A destination symlink has no walked children, so the old
                                // directory's children are source-only. Their pending Delete
                                // commands are dropped here, and only this path's Delete remains.
                                // The trailing slash keeps "/foo" from matching "/foobar".
                                if (Files.isDirectory(aFile, NOFOLLOW_LINKS)) {
                                    // Drop the pending operations on paths under the old directory.
                                    commands.removeIf { (path, _) -> path.startsWith("$relativePath/") }
                                }
                            } else {
                                // Could either the symlink target or permissions have been changed?
                                val bTarget = normalizeForHFSPlus(Files.readSymbolicLink(bFile))
                                val aTarget = normalizeForHFSPlus(Files.readSymbolicLink(aFile))
                                // Targets are compared after HFS+ normalization, so targets that
                                // differ only in a way that normalization evens out count as
                                // unchanged.
                                if (bTarget != aTarget) {
                                    Logger.trace { "Updating symlink: $relativePath (from: $aTarget to $bTarget)" }
                                    commands.add(relativePath to Command.Extract(bFile))
                                } else {
                                    // Both links are read without following them. A command is
                                    // made only when the new link reports rwxr-xr-x and the two
                                    // permission sets differ.
                                    val fixPermissions = Shell.at(Path.of(".")).use { linkShell ->
                                        linkShell.symLinkFollowing = Shell.SymlinkFollowing.NEVER_FOLLOW
                                        linkShell.getPermissionsAsString(bFile) == "rwxr-xr-x" &&
                                                linkShell.getPermissions(bFile) != linkShell.getPermissions(aFile)
                                    }
                                    if (fixPermissions) {
                                        Logger.trace { "Fixing symlink permissions: $relativePath" }
                                        // Sends the fixed 755 value, which hashTree also uses for
                                        // every symlink, rather than reading the destination's
                                        // bits again.
                                        commands.add(relativePath to Command.ModifyPermissions(DEFAULT_SYMLINK_PERMISSIONS))
                                    } else {
                                        Logger.trace { "No changes in symlink: $relativePath" }
                                    }
                                }
                            }
                            continue
                        }

                        // Directories and symlinks were handled above and hashTree only lets
                        // regular files through besides those, so this check expects a regular
                        // file.
                        check(bFile.isRegularFile(NOFOLLOW_LINKS))

                        if (!Files.isRegularFile(aFile, NOFOLLOW_LINKS)) {
                            Logger.trace { "Changing to regular file: $relativePath" }
                            commands.add(relativePath to Command.Combined(Command.Delete, Command.Extract(bFile)))

                            // This does the same cleanup as in the symlink case, since a
                            // destination regular file cannot have children either.
                            if (Files.isDirectory(aFile, NOFOLLOW_LINKS)) {
                                // Drop the pending operations on paths under the old directory.
                                commands.removeIf { (path, _) -> path.startsWith("$relativePath/") }
                            }
                        } else {
                            // The SHA-1 values are compared first, and a full byte-by-byte
                            // comparison confirms them. A file counts as unchanged only when both
                            // agree.
                            if (aHashes[relativePath].contentEquals(bHashes[relativePath]) && FileUtils.contentEquals(bFile.toFile(), aFile.toFile())) {
                                val bPerms = permissionsAsBits(bFile)
                                val aPerms = permissionsAsBits(aFile)
                                if (bPerms != aPerms) {
                                    Logger.trace { "Changing file permissions: $relativePath (${aPerms.octal} -> ${bPerms.octal})" }
                                    commands.add(relativePath to Command.ModifyPermissions(bPerms))
                                } else {
                                    Logger.trace { "No changes in file: $relativePath" }
                                }
                                continue
                            }

                            if (Files.size(bFile) < MIN_FILE_SIZE_FOR_CREATING_DELTA) {
                                // File is "small", so don't bother creating a delta. Just extract.
                                Logger.trace { "Updating regular file: $relativePath" }
                                commands.add(relativePath to Command.Extract(bFile))
                            } else {
                                Logger.trace { "Diffing regular file: $relativePath" }
                                // The diff runs on the common ForkJoinPool because supplyAsync
                                // gets no executor. Its result is added to commands only after
                                // every synchronous command.
                                deferredCommands.add(CompletableFuture.supplyAsync {
                                    // Compute a binary diff between the files.
                                    var command: Command = debugElapsed("Diffing ${bFile.fileName}") {
                                        // The patch file is written to tmpDir, and its size is
                                        // fixed when BinaryDiff is constructed.
                                        Command.BinaryDiff(deltaCompress(aFile, bFile, tmpDir))
                                    }

                                    // The full unixMode values are compared, type bits included. A
                                    // change gives Combined(ModifyPermissions, BinaryDiff), whose
                                    // code is 0x04 or 0x08, which is 0x0C, with the mode written
                                    // before the patch length.
                                    val newMode = unixMode(bFile)
                                    val oldMode = unixMode(aFile)
                                    if (newMode != oldMode) {
                                        Logger.trace { "Changing diff file permissions: $relativePath (${oldMode.octal} -> ${newMode.octal})" }
                                        command = Command.Combined(Command.ModifyPermissions(newMode), command)
                                    }
                                    relativePath to command
                                })
                            }
                        }
                    }

                    // The binary diffs are potentially quite computationally expensive. Compute them in parallel.
                    try {
                        // All futures are collected before anything is serialized, so a failure
                        // here leaves nothing written past the tree hashes.
                        for (future in deferredCommands.withProgressTrackedFutures(progress, title + "Computing binary diffs")) {
                            try {
                                commands += future.get()
                            } catch (e: ExecutionException) {
                                // The ExecutionException is unwrapped so that a DeltaException
                                // from deltaCompress reaches the catch below. Any other cause is
                                // rethrown as it is.
                                throw e.cause!!
                            }
                        }
                    } catch (e: DeltaException) {
                        // Only an OutOfMemoryError thrown while diffing becomes a UserError, after
                        // its memory details are logged. Other diff failures are rethrown as their
                        // original cause.
                        if (e.cause is OutOfMemoryError) {
                            val heapUsage = ManagementFactory.getMemoryMXBean().heapMemoryUsage
                            // This cast relies on the JDK's com.sun.management extension of the
                            // operating system bean.
                            val operatingSystemBean = ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean

                            submitAsTelemetry(
                                """
                                Out of memory whilst computing bsdiff between ${e.before} and ${e.after}
                                
                                Sizes:
                                - Before: ${Files.size(e.before) / 1024.0 / 1024.0} MB
                                - After: ${Files.size(e.after) / 1024.0 / 1024.0} MB
                                
                                Memory:
                                - Total: ${operatingSystemBean.totalMemorySize / 1024.0 / 1024.0} MB
                                - Free: ${operatingSystemBean.freeMemorySize / 1024.0 / 1024.0} MB
                                
                                Heap:
                                %s
                            """.trimIndent().format(heapUsage),
                                "Out of memory report for binary delta computation."
                            )
                            // The message names the new file, which is after, because that is the
                            // one the user knows.
                            throw UserError(
                                "Out of memory when trying to compute a binary delta for " +
                                        "${e.after.fileName}. Try using a machine, VM or container with more system RAM."
                            )
                        } else {
                            throw e.cause!!   // A random runtime error
                        }
                    }

                    // Serialize commands representation to Sparkle binary delta.
                    val (paths, commandsList) = commands.unzip()
                    val tableOfContents = paths.fold(ByteArray(0)) { acc, path -> acc + path.toByteArray() + 0.toByte() }
                    // The table length is written as an 8-byte little-endian value just before the
                    // table.
                    stream.writeLong(tableOfContents.size.toLong())           // Number of bytes in the (uncompressed) filename TOC
                    stream.write(tableOfContents)
                    val commandLogOutput = StringBuilder()
                    commandLogOutput.appendLine("Writing delta update with ${commandsList.size} commands.")
                    var bytes = 0L
                    // Command records are written in the same order as the table paths, so the
                    // i-th record belongs to the i-th path.
                    commandsList.withIndex().forEach { (index, command) ->
                        command.writeCommand(stream)
                        // The count of blob bytes is used only for the log summary and has no
                        // effect on the output.
                        bytes += command.sizeInBytes
                        commandLogOutput.appendLine("- ${command::class.simpleName} for ${paths[index]}   ($bytes bytes so far)")
                        if (command is Command.Combined) {
                            command.commands.forEach { subCommand ->
                                commandLogOutput.appendLine("- Combination command for ${paths[index]}   ($bytes bytes so far)")
                                commandLogOutput.appendLine("    - ${subCommand::class.simpleName}")
                            }
                        }
                    }
                    Logger.info { commandLogOutput.toString() }
                    // The zero code ends the command area. Every blob written after it follows the
                    // same order as the commands.
                    Command.EndMarker.writeCommand(stream)
                    commandsList.forEach { it.writeBlob(stream) }
                }
            }
        }
    }

    /**
     * Both files are read fully into heap memory, and that is where an OutOfMemoryError can come
     * from. The patch is written to a new temporary file in tmpDir.
     */
    private fun deltaCompress(before: Path, after: Path, tmpDir: Path): Path {
        try {
            val output = Files.createTempFile(tmpDir, "tmp", ".delta")
            val aBytes = traceElapsed("Reading previous version of ${after.fileName}") { Files.readAllBytes(before) }
            val bBytes = traceElapsed("Reading new version of ${after.fileName}") { Files.readAllBytes(after) }
            output.outputStream().buffered().use { stream -> Diff.diff(aBytes, bBytes, stream) }
            return output
        } catch (e: Throwable) {
            // Any Throwable is wrapped, OutOfMemoryError included, so the caller can tell diff
            // failures apart and report which pair of files failed.
            throw DeltaException(before, after, e)
        }
    }

    /**
     * mode and level go into the two uncompressed header bytes. The constructor allows only LZMA.
     */
    enum class Compression(val mode: Int, val level: Int) {
        None(0x00, 0x00),
        Bzip2(0x01, 0x09),
        LZMA(0x02, 0x06),
        LZFSE(0x03, 0x00),
        LZ4(0x04, 0x00),
        ZLIB(0x05, 0x04)
    }

    /**
     * Each command writes a record (its code byte followed by its parameters) during the command
     * pass, and writes its blob later during the blob pass.
     */
    private sealed class Command(val code: Byte) {
        /**
         * The default is zero for commands that write no blob, such as Delete and
         * ModifyPermissions.
         */
        open val sizeInBytes: Long get() = 0

        fun writeCommand(stream: LittleEndianOutputStream) {
            stream.writeByte(code.toInt())
            writeParameters(stream)
        }

        protected open fun writeParameters(stream: LittleEndianOutputStream) {}

        open fun writeBlob(stream: LittleEndianOutputStream) {}

        object Delete : Command(0x01)
        class Extract(private val path: Path) : Command(0x02) {
            /**
             * The mode is read when the command is built. The size and the symlink target are read
             * again at write time, so the file must not change in between.
             */
            private val mode = unixMode(path)
            override val sizeInBytes: Long
                get() = when {
                    // For a directory this gives 0, matching the empty blob it writes.
                    Files.isSymbolicLink(path) -> normalizeForHFSPlus(Files.readSymbolicLink(path)).toByteArray().size.toLong()
                    Files.isRegularFile(path, NOFOLLOW_LINKS) -> Files.size(path)
                    else -> 0
                }
            override fun writeParameters(stream: LittleEndianOutputStream) {
                // After the mode, a symlink writes a 2-byte length and a regular file an 8-byte
                // length. A directory writes nothing more.
                stream.writeShort(mode.toInt())
                if (Files.isSymbolicLink(path)) {
                    stream.writeShort(normalizeForHFSPlus(Files.readSymbolicLink(path)).toByteArray().size)
                } else if (Files.isRegularFile(path, NOFOLLOW_LINKS)) {
                    stream.writeLong(Files.size(path))
                }
            }
            override fun writeBlob(stream: LittleEndianOutputStream) {
                if (Files.isSymbolicLink(path)) {
                    stream.write(normalizeForHFSPlus(Files.readSymbolicLink(path)).toByteArray())
                } else if (Files.isRegularFile(path, NOFOLLOW_LINKS)) {
                    path.inputStream().use { it.fasterTransferTo(stream) }
                }
            }
        }
        class BinaryDiff(private val patch: Path) : Command(0x08) {
            /**
             * The size is read once here, after deltaCompress has finished writing the patch, and
             * the same value is used for the parameter and the log.
             */
            override val sizeInBytes: Long = Files.size(patch)
            override fun writeParameters(stream: LittleEndianOutputStream) {
                stream.writeLong(sizeInBytes)
            }
            override fun writeBlob(stream: LittleEndianOutputStream) {
                patch.inputStream().use { it.fasterTransferTo(stream) }
            }
        }
        /**
         * The value is written as given. Directories and files get bare permission bits here,
         * while the diff path passes the full unixMode.
         */
        class ModifyPermissions(private val permissions: UShort) : Command(0x04) {
            override fun writeParameters(stream: LittleEndianOutputStream) {
                stream.writeShort(permissions.toInt())
            }
        }
        object EndMarker : Command(0x00)
        /**
         * The code is the bitwise OR of the parts. For example, Delete and Extract give 0x03, and
         * ModifyPermissions and BinaryDiff give 0x0C.
         */
        class Combined(vararg val commands: Command) : Command(commands.fold(0) { acc, command -> acc or command.code.toInt() }.toByte()) {
            // Parameters and blobs are written in constructor order, so the parts must be listed
            // in the order a reader expects them.
            override fun writeParameters(stream: LittleEndianOutputStream) {
                commands.forEach { it.writeParameters(stream) }
            }
            override fun writeBlob(stream: LittleEndianOutputStream) {
                commands.forEach { it.writeBlob(stream) }
            }

            override val sizeInBytes: Long
                get() = commands.sumOf { it.sizeInBytes }
        }
    }
}

/** The program has no telemetry server, so such a report goes to the log. */
private fun submitAsTelemetry(body: String, title: String) = Logger.error { "$title\n$body" }
