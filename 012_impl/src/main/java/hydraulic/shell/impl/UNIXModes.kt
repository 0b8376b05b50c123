package hydraulic.shell.impl

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions

/** Converts between POSIX permission sets and the permission bits (0..0777) of a UNIX mode. */
object UNIXModes {
    // Bit 8 is OWNER_READ down to bit 0 for OTHERS_EXECUTE, the enum's declaration order reversed.
    private val permissions = PosixFilePermission.entries

    /**
     * The enum index gives each permission's bit. For example, rwxr-x--- gives 0750, which is 488.
     */
    @JvmStatic
    fun getMode(perms: Set<PosixFilePermission>): Int =
        perms.fold(0) { mode, perm -> mode or (1 shl (8 - permissions.indexOf(perm))) }

    /** The permissions in the low nine bits of [mode]; file type bits are ignored. */
    @JvmStatic
    fun getPermissions(mode: Int): Set<PosixFilePermission> =
        permissions.filterIndexedTo(HashSet()) { i, _ -> mode and (1 shl (8 - i)) != 0 }
}

/**
 * The POSIX permissions of this file, of the link itself when [followLinks] is false. Where the file
 * system has no POSIX permissions, directories and executables read as rwxr-xr-x and other files as
 * rw-r--r--.
 */
fun Path.getPosixMode(followLinks: Boolean): Set<PosixFilePermission> {
    val options = if (followLinks) emptyArray() else arrayOf(LinkOption.NOFOLLOW_LINKS)
    if ("posix" in fileSystem.supportedFileAttributeViews())
        return Files.getPosixFilePermissions(this, *options)
    // Directories are treated as executable so they keep the search bit.
    val executable = Files.isDirectory(this, *options) || Files.isExecutable(this)
    return PosixFilePermissions.fromString(if (executable) "rwxr-xr-x" else "rw-r--r--")
}
