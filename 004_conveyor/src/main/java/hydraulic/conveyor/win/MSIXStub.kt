/*
 * Builds a per-app Windows installer stub EXE. It copies the bundled launcher to dest, then swaps
 * the launcher's icon and two PNG resources for the app's artwork. Next it writes app-specific
 * strings and one flag byte into a region of the binary found by a marker string. The resource
 * edit runs on a file channel that `use` closes before the binary is patched. If the data
 * overflows that region, the resulting exception becomes a user-facing error.
 */
package hydraulic.conveyor.win

import hydraulic.conveyor.app.Conveyor
import hydraulic.conveyor.app.patchBinary
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.kotlin.utils.copyResourceTo
import hydraulic.kotlin.utils.readToByteBuffer
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.verifyIsExistingFile
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.putNullTerminatedString
import java.net.URI
import java.nio.BufferOverflowException
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption.READ
import java.nio.file.StandardOpenOption.WRITE
import kotlin.experimental.or
import kotlin.io.path.extension
import org.tinylog.kotlin.Logger

fun generateMSIXStub(
    dest: Path,
    logos: List<Path>,
    downloadURIBase: URI,
    appInstallerPath: String,
    msixPackageIdentity: MSIXPackageIdentity,
    iconFile: Path,
    appExe: String,
    certFile: String,
    exeInstaller: String,
    displayName: String,
    updates: WindowsConfig.Updates?,
    useEscapeHatch: Boolean
) {
    // All inputs are checked up front, so a missing logo or icon fails before dest is written.
    logos.forEach(::verifyIsExistingFile)

    verifyIsExistingFile(iconFile)
    // Only a `.ico` file passes; any other extension throws IllegalArgumentException.
    require(iconFile.extension == "ico")

    copyResourceTo(Conveyor::class.java, "/launchers/windows/amd64/MSIXInstallStub.exe", dest)
    FileChannel.open(dest, READ, WRITE).use { file -> insertLogosIntoFile(file, logos, iconFile) }

    Logger.debug {
        listOf(
            "Substituting tokens into MSIX stub:",
            "Download URI Base: $downloadURIBase",
            "AppInstaller Path: $appInstallerPath",
            "Launch URL: ${msixPackageIdentity.startURL}",
            "Package full name: ${msixPackageIdentity.packageFullName}",
            "App executable: $appExe",
            "Certificate file name: $certFile",
            "Exe installer file name: $exeInstaller",
            "Display name: $displayName",
            "Aggressive mode: ${updates?.aggressive ?: false}",
            "Use escape hatch: $useEscapeHatch",
        ).joinToLines()
    }

    try {
        // Eight null-terminated strings are written in this fixed order, then one flag byte, into
        // a region of 16 * 1024 bytes.
        dest.patchBinary("BURNED_IN_DATA F9C74507-94B5-4686-836C-B1958AC34633", 16 * 1024) {
            it.putNullTerminatedString(downloadURIBase.toASCIIString())
            it.putNullTerminatedString(appInstallerPath)
            it.putNullTerminatedString(msixPackageIdentity.startURL)
            it.putNullTerminatedString(msixPackageIdentity.packageFullName)
            it.putNullTerminatedString(appExe)
            it.putNullTerminatedString(certFile)
            it.putNullTerminatedString(exeInstaller)
            it.putNullTerminatedString(displayName)
            // Builds a bit mask: aggressive only gives 0x01, escape hatch only gives 0x02, both
            // give 0x03. Null updates counts as not aggressive.
            val flags = flagValue(updates?.aggressive ?: false, 0x01.toByte()) or
                        flagValue(useEscapeHatch, 0x02.toByte())
            it.put(flags)
        }
    } catch (e: BufferOverflowException) {
        throw UserError("Unable to encode your application data into the installer EXE. Check that your download site URL and app name aren't too long.", e)
    }
}

/**
 * Yields zero when unset, so flags can be combined with `or`.
 */
private fun flagValue(isSet: Boolean, value: Byte): Byte =
    if (isSet) value else 0

private fun insertLogosIntoFile(file: FileChannel, logos: List<Path>, icon: Path) {
    // A list index becomes the PNG resource id, so the first logo replaces id 0 and the second
    // replaces id 1.
    require(logos.size == 2) { "Must have exactly two logo resolutions at the moment." }

    val editor = PEResourceEditor.loadFrom(file)
    editor.setIcons(listOf(icon.readToByteBuffer()))
    for ((n, path) in logos.withIndex())
        editor.replaceResource("PNG", n, path.readToByteBuffer())
    editor.saveTo(file)
}
