package hydraulic.conveyor.win

import hydraulic.conveyor.app.Conveyor
import hydraulic.conveyor.app.findBytesInBuffer
import hydraulic.kotlin.utils.assertIsFile
import hydraulic.kotlin.utils.copyResourceTo
import hydraulic.kotlin.utils.readToByteBuffer
import hydraulic.utils.error.UserError
import org.tinylog.kotlin.Logger
import java.net.URI
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.io.path.extension

fun generateMSIXStub(
    dest: Path,
    logos: List<Path>,
    downloadURIBase: URI,
    appInstallerPath: String,
    msixPackageIdentity: MSIXPackageIdentity,
    iconFile: Path,
    appExe: String,
    certFile: String
) {
    logos.forEach { it.assertIsFile() }
    iconFile.assertIsFile()
    require(iconFile.extension == "ico")

    // The bundled stub is copied to dest first and then edited in place.
    Conveyor::class.java.copyResourceTo("/launchers/windows/amd64/MSIXInstallStub.exe", dest)
    FileChannel.open(dest, StandardOpenOption.READ, StandardOpenOption.WRITE).use { file ->
        insertLogosIntoFile(file, logos, iconFile)
        substituteTokens(file, downloadURIBase, appInstallerPath, msixPackageIdentity, appExe, certFile)
    }
}

private fun substituteTokens(
    file: FileChannel,
    downloadURIBase: URI,
    appInstallerPath: String,
    msixPackageIdentity: MSIXPackageIdentity,
    appExe: String,
    certFile: String
): Int {
    Logger.debug(
        "Substituting tokens into MSIX stub:\n" +
            "Download URI Base: $downloadURIBase\n" +
            "AppInstaller Path: $appInstallerPath\n" +
            "Launch URL: ${msixPackageIdentity.startURL}\n" +
            "App executable: $appExe"
    )
    val buf = file.readToByteBuffer()
    val downloadURIBaseStr = downloadURIBase.toASCIIString()
    buf.substituteTokensOverwrite("DOWNLOAD_URI_BASE", downloadURIBaseStr, "Download site URL")
    buf.substituteTokensOverwrite("APPINSTALLER_PATH", appInstallerPath, "AppInstaller Path")
    buf.substituteTokensOverwrite("LAUNCH_URI", msixPackageIdentity.startURL, "Launch URI")
    buf.substituteTokensOverwrite("APP_EXECUTABLE", appExe, "Path to the app executable")
    buf.substituteTokensOverwrite("CERT_FILE", certFile, "Certificate file name")
    // The whole edited buffer is written back from offset 0, so the stub keeps its original
    // length.
    return file.write(buf, 0)
}

private fun insertLogosIntoFile(
    file: FileChannel,
    logos: List<Path>,
    icon: Path
) {
    // Exactly two logos are accepted; logo i replaces PNG resource i.
    require(logos.size == 2) { "Must have exactly two logo resolutions at the moment." }
    val editor = PEResourceEditor.loadFrom(file)
    editor.setIcons(listOf(icon.readToByteBuffer()))
    for ((i, logo) in logos.withIndex()) {
        editor.replaceResource("PNG", i, logo.readToByteBuffer())
    }
    editor.saveTo(file)
}

private fun ByteBuffer.substituteTokensOverwrite(token: String, str: String, info: String) {
    val tokenBytes = token.toByteArray()
    // Only the first occurrence of each token is replaced, and a missing token is an internal
    // error rather than a user error.
    val pos = findBytesInBuffer(this, tokenBytes) ?: error("Couldn't locate token $token in msix stub.")
    // The value, plus a null terminator, is written over the token with up to 1024 bytes of room.
    pos.limit(pos.limit() + 1024)
    val strBytes = str.toByteArray()
    // A value of exactly 1024 bytes passes, though its null terminator then needs one byte beyond
    // the 1024.
    UserError.verify(strBytes.size <= 1024, "$info is too long to encode into the MSIX stub.")
    pos.put(strBytes)
    pos.put(0.toByte())
}
