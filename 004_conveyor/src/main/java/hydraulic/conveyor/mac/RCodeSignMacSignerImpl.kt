/*
 * Signs Mac bundles and single Mach-O files through LibRCodeSign with one developer certificate
 * and its private key, acting as its own signing context. Both paths wrap the signing call the
 * same way: save the target's permissions, sign, then chmod the saved permissions back. For a
 * bundle, the saved set covers every regular, non-symlink Mach-O file found by walking the bundle
 * directory.
 */
package hydraulic.conveyor.mac

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.progress.forEachWithProgress
import hydraulic.shell.Shell
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.security.PrivateKey
import java.security.cert.X509Certificate
import kotlin.io.path.isRegularFile

class RCodeSignMacSignerImpl(signingKey: X509SigningKey) : MacSignerLibrary, MacSignerLibrary.SigningContext {
    private val privateKey: PrivateKey = signingKey.keyPair.private
    /**
     * singleOrNull gives null both for an empty list and for two or more certificates, so either
     * case ends in this UserError.
     */
    private val developerCertificate: X509Certificate = signingKey.certificates.singleOrNull()
        ?: throw UserError("The Apple certificates file either doesn't contain a certificate or contains more than one. It should contain only the developer certificate, not any Apple intermediates or roots.")
    /**
     * Resolved when the object is built, under the app.dir system property; e.g. app.dir /opt/app
     * on an Apple silicon Mac gives /opt/app/mac/aarch64/rcodesign.
     */
    private val rCodeSignPath: Path = when (val machine = Machine.current()) {
        Machine.WINDOWS_AMD64 -> "windows/amd64/rcodesign.exe"
        Machine.MACOS_AMD64 -> "mac/amd64/rcodesign"
        Machine.MACOS_AARCH64 -> "mac/aarch64/rcodesign"
        Machine.LINUX_AMD64 -> "linux/amd64/glibc/rcodesign"
        else -> throw UserError("Unsupported host architecture: $machine")
    }.let { Path.of(System.getProperty("app.dir")).resolve(it) }

    override fun signingContext(block: (MacSignerLibrary.SigningContext) -> Unit) = block(this)

    /**
     * Reading permissions before signing and reapplying them afterwards leaves the file with its
     * earlier mode, whatever the signing step does to it.
     */
    override fun signFile(machO: Path, entitlementsPListXML: String, bundleID: String?, traceId: String) {
        Shell.at(Path.of(".")).use { shell ->
            val permissions = shell.getPermissions(machO)
            LibRCodeSign.sign(machO, entitlementsPListXML, developerCertificate, privateKey)

            shell.chmod(machO, permissions, emptySet())
        }
    }

    override fun signBundle(bundle: MacBundle, entitlementsPListXML: String, attrsDir: Path, progress: Progress.Consumer) {
        val name = bundle.type.name.lowercase()

        val savedMachOPermissions = Shell.at(Path.of(".")).use { shell ->
            buildMap {
                // Symlinks are skipped, so the map holds only regular Mach-O files under the
                // bundle, each once.
                Files.walk(bundle.directory)
                    .filter { path -> path.isRegularFile(LinkOption.NOFOLLOW_LINKS) && MacBundle.isMachOFile(path) }
                    .forEachWithProgress(progress, "Saving permissions for $name bundle ${bundle.displayName}") { path ->
                        put(path, shell.getPermissions(path))
                    }
            }
        }

        progress("Signing $name bundle ${bundle.displayName}") {
            LibRCodeSign.sign(bundle.directory, entitlementsPListXML, developerCertificate, privateKey)
        }

        // Only files recorded before signing are chmodded; anything the signer adds keeps whatever
        // permissions it has.
        Shell.at(Path.of(".")).use { shell ->
            savedMachOPermissions.entries.forEachWithProgress(progress, "Restoring permissions for $name bundle ${bundle.displayName}") {
                shell.chmod(it.key, it.value, emptySet())
            }
        }
    }
}
