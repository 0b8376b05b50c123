/*
 * Signs Windows executables with Authenticode through jsign, timestamped by an RFC 3161 server.
 * One signer is built lazily from the configured key and certificate chain, and only when Windows
 * signing is enabled and a signing key exists. When there is no signer, sign and signJarContents
 * do nothing and toString reports that signing was not requested. signJarContents opens a jar as a
 * zip file system and collects its .exe and .dll entries. It copies each one out, passes it
 * through sign, and writes the signed copy back into the jar.
 */
package hydraulic.conveyor.win

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.builds.Summarizable
import hydraulic.progress.ProgressReport
import hydraulic.progress.withProgress
import hydraulic.shell.Shell
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import java.net.MalformedURLException
import java.nio.file.FileSystems
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.security.cert.X509Certificate
import kotlin.io.path.div
import kotlin.io.path.name
import kotlin.system.measureTimeMillis
import net.jsign.AuthenticodeSigner
import net.jsign.Signable
import net.jsign.timestamp.TimestampingMode
import org.tinylog.kotlin.Logger

@BaseScope()
class WindowsSigner(
    keys: WindowsKeys,
    appConfig: AppConfig
) : Summarizable {
    private val programName: String = appConfig.displayName
    /**
     * This is read only after the signer exists, which requires the Windows config to be present,
     * so the !! holds on those paths.
     */
    private val tsa: String by lazy {
        appConfig.windows!!.timestampingServer
    }

    /**
     * This is read only from toString once the signer is non-null, which already requires a
     * signing key.
     */
    private val certificatesFingerprint: String by lazy { keys.signingKey!!.certificatesFingerprint }

    /**
     * The result is null when app.windows.sign is not true or there is no signing key; the null is
     * what willSign and every entry point test.
     */
    private val signer: AuthenticodeSigner? by lazy {
        if (appConfig.windows?.sign != true) return@lazy null
        val key = keys.signingKey ?: return@lazy null
        val certChain: Array<X509Certificate> = key.certificates.toTypedArray()
        AuthenticodeSigner(certChain, key.keyPair.private)
            .withProgramName(programName)
            .withTimestamping(true)
            .withTimestampingMode(TimestampingMode.RFC3161)
            .withTimestampingAuthority(tsa)
            .withTimestampingRetries(10)
    }

    val willSign: Boolean
        get() = signer != null

    fun sign(file: Path) {
        // Without a signer this call does nothing.
        val signer = this.signer ?: return

        try {
            Logger.debug { "Signing ${file.fileName}, timestamped by $tsa" }
            val time = measureTimeMillis {
                // use closes the Signable even when signing throws.
                Signable.of(file.toFile()).use { signer.sign(it) }
            }
            Logger.trace { "Signed ${file.fileName} in $time msec " }
            // The threshold is 5000 ms; for example, a sign call taking 6200 ms triggers the
            // warning.
            if (time > 5000) {
                PrintUtils.warnOnce(
                    "HSM or timestamping server $tsa is extremely slow (took >5 seconds to " +
                            "sign). Try setting a different TSA in app.windows.timestamping-server."
                )
            }
        } catch (e: IllegalArgumentException) {
            // Only a malformed timestamping URL becomes a user-facing error; any other
            // IllegalArgumentException is rethrown as it is.
            if (e.cause is MalformedURLException) {
                throw UserError(cause = e.cause as MalformedURLException)
            }
            throw e
        }
    }

    fun signJarContents(jarFile: Path, progress: Progress.Consumer) {
        if (!willSign) return

        // Only EXE and DLL files inside the jar are signed.
        FileSystems.newFileSystem(jarFile).use { fs ->
            val filesToSign = ArrayList<Path>()
            // A zip file system has exactly one root, so single() succeeds.
            Files.walkFileTree(fs.rootDirectories.single(), object : SimpleFileVisitor<Path>() {
                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    if (isSignable(file))
                        filesToSign.add(file)
                    return FileVisitResult.CONTINUE
                }
            })

            // Returning here avoids creating a temporary directory when the jar contains nothing
            // to sign.
            if (filesToSign.isEmpty()) return

            // Each file is copied out next to the jar, signed there and copied back into the jar.
            Shell.at(Path.of(".")).use { shell ->
                with(shell) {
                    cd(mktmp()) {
                        for (jarPath in withProgress(
                            filesToSign,
                            progress,
                            ProgressReport("Sign contents of ${jarFile.fileName}")
                        )) {
                            // The copy is placed beside the jar, not in the temporary directory;
                            // for example, app.jar with entry foo.exe gives app_jar_foo.exe. If a
                            // file with that name already exists, Files.copy throws.
                            val osPath = jarFile.parent / (jarFile.name.replace(".", "_") + "_" + jarPath.name)
                            Files.copy(jarPath, osPath)
                            sign(osPath)
                            // REPLACE_EXISTING is required because the original entry is still in
                            // the jar.
                            Files.copy(osPath, jarPath, StandardCopyOption.REPLACE_EXISTING)
                            Files.delete(osPath)
                        }
                    }
                }
            }
        }
    }

    /**
     * The match is case-insensitive, so Tool.EXE counts.
     */
    fun isSignable(path: Path): Boolean {
        val lower = path.fileName.toString().lowercase()
        return lower.endsWith(".dll") || lower.endsWith(".exe")
    }

    override fun toString(): String {
        return if (signer == null) "Signing not requested for Windows." else
            """
            Signing for $programName
            Cert chain fingerprint: $certificatesFingerprint
            TSA: $tsa
        """.trimIndent()
    }
}
