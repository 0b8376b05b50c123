/*
 * Implements the keys command group, which creates, re-encrypts, exports and moves the root
 * signing secret kept under app.signing-key in a user's defaults file. Every subcommand takes its
 * shared state from the injected parent command: the defaults path, the keyring, the parsed config
 * and key generation. Changing the passphrase and migrating to the keyring both read the value
 * with an IGNORE-mode ExecIncluder, unlock it, then rewrite only that value through a
 * ConfigDocument, so the rest of the file keeps its layout. Export opens a shell in the chosen
 * directory and writes Apple, Windows, Sparkle and GPG key files derived from the root.
 */
package hydraulic.conveyor.app

import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.parser.ConfigDocumentFactory

import dev.hydraulic.types.mimetyped.MimeTypedString

import hydraulic.app.printables.PrintUtils.printInfo
import hydraulic.app.printables.PrintUtils.printWarning
import hydraulic.config.ExecIncluder
import hydraulic.conveyor.config.models.CodeSigningKey
import hydraulic.conveyor.config.models.CodeSigningKey.Type
import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.conveyor.config.models.PGPSigningKey
import hydraulic.conveyor.config.views.LinuxConfig
import hydraulic.cryptography.CryptographicFiles
import hydraulic.cryptography.CurvePoints
import hydraulic.cryptography.DelimitedBase64
import hydraulic.cryptography.HashShortcuts
import hydraulic.shell.Shell
import hydraulic.types.printables.Notice
import hydraulic.utils.error.UserError.Companion.verify

import java.nio.file.Path
import java.security.KeyStore
import java.security.interfaces.EdECPrivateKey
import java.security.interfaces.EdECPublicKey

import kotlin.io.path.exists
import kotlin.io.path.notExists
import kotlin.io.path.writeText

import picocli.CommandLine

@CommandLine.Command(
    name = "keys",
    description = ["Create and manage signing keys."],
    mixinStandardHelpOptions = true
)
class KeysCommand {

    /**
     * picocli fills this with the enclosing Conveyor command before a subcommand runs, and every
     * subcommand here reads from it, so calling one without it set throws on the lateinit access.
     */
    @CommandLine.ParentCommand
    lateinit var parent: Conveyor

    @CommandLine.Command(
        name = "generate",
        description = ["Generates root entropy and deterministically derived CSRs for Mac and Windows."],
        mixinStandardHelpOptions = true
    )
    fun generate(
        @CommandLine.Option(
            names = ["--subject", "-s"],
            description = ["An X.500 name to use for the Windows code signing certificate signing request. Defaults to CN=NotSpecified, because CAs will generally ignore this field."],
            paramLabel = "NAME"
        ) subject: String?,
        @CommandLine.Option(
            names = ["-o", "--output"],
            description = ["The directory to place the generated keys in."],
            paramLabel = "DIR"
        ) output: Path?,
        @CommandLine.Option(
            names = ["--no-passphrase"],
            description = ["Don't prompt for a passphrase."]
        ) noPassphrase: Boolean
    ) {
        // All generation work, including how a null output or subject is handled, is left to the
        // parent's generateKeys; this method only forwards the options.
        parent.generateKeys(subject, output, noPassphrase)
    }

    @CommandLine.Command(
        name = "passphrase",
        description = ["Change the passphrase used to encrypt the root key."],
        mixinStandardHelpOptions = true
    )
    fun changePassphrase(@CommandLine.Option(names = ["--file", "-f"], description = ["Path to the .conf holding your app.signing-key data."], paramLabel = "FILE") keyFilePath: Path? = null) {
        // The warning comes before any check, so it shows even when the defaults file turns out to
        // be missing.
        printWarning("This command doesn't change any passphrases on HSMs or key store files, but they must all match.\nYou may need to change the password on your other key stores too.")

        // Without --file, the parent's defaults file is the one edited.
        val path = keyFilePath ?: parent.defaultsPath
        verify(path.exists(), "You don't have a user defaults file in $path")
        val config = ConfigFactory.parseFile(
            path.toFile(),
            ConfigParseOptions.defaults().setIncluder(ExecIncluder(ExecIncluder.Mode.IGNORE))
        )
        val rootConfigKey = "app.signing-key"
        verify(config.hasPath(rootConfigKey), "No $rootConfigKey setting is found in your user defaults file.")

        // The old entropy is loaded from the current passphrase before the new passphrase is asked
        // for, so a failure there stops the command before any new input or write.
        val oldPassphrase = askPassphrase("Enter current passphrase or press enter for none: ")
        val oldEntropy = loadRootEntropy(config.getString(rootConfigKey), oldPassphrase)
        val newPassphrase = askPassphrase("Enter the new passphrase or press enter for none: ")
        // A null new passphrase skips the confirmation prompt and is passed on as is to toWords.
        if (newPassphrase != null) {
            val newPassphrase2 = askPassphrase("Enter the new passphrase again: ")
            verify(newPassphrase == newPassphrase2, "The two passphrases didn't match.")
        }

        // The file is parsed again as a ConfigDocument so that withValueText replaces just the
        // app.signing-key value; the new words are wrapped in double quotes to form a string
        // literal.
        val document = ConfigDocumentFactory.parseFile(path.toFile())
        val newDoc = document.withValueText(rootConfigKey, '"' + oldEntropy.toWords(newPassphrase, "conveyor") + '"').render()
        // Only after this write does the file hold the value encrypted under the new passphrase.
        path.writeText(newDoc)
        printInfo("Passphrase changed.")
    }

    @CommandLine.Command(
        name = "export",
        description = ["Export all the derived private keys to formats importable by other tools."],
        mixinStandardHelpOptions = true
    )
    fun export(@CommandLine.Option(names = ["-o", "--output-path"], description = ["The directory in which to place the files."], defaultValue = ".") outputPath: Path) {
        // The shell starts at the working directory and then changes into outputPath, so a
        // relative --output-path resolves against the working directory, and the default "."
        // writes there.
        Shell.at(Path.of(".")).use { shell ->
            shell.cd(outputPath)

            // Each export checks for its own file and skips it if present, so running the command
            // again fills in only the missing files; the Apple and GPG exports also stop when
            // their platform section is null.
            shell.exportApplePKCS12Key()
            shell.exportPemKey(Type.WINDOWS)
            shell.exportSparkleKey()
            shell.exportGPGKey()
        }
    }

    @CommandLine.Command(
        name = "migrate-to-keyring",
        description = ["Migrate root key into system keyring when available."],
        mixinStandardHelpOptions = false
    )
    fun migrateToKeyring(
        @CommandLine.Option(
            names = ["--update-defaults-file"],
            description = ["Whether to update the defaults file in place."],
            defaultValue = "true"
        ) updateDefaults: Boolean,
        @CommandLine.Option(
            names = ["--overwrite"],
            description = ["Whether to overwrite a root entropy already present at the keyring."],
            defaultValue = "false"
        ) overwrite: Boolean
    ) {
        verify(parent.keyring != null, "No usable keyring has been found in your system.")
        // The verify above rules out null, so this !! cannot throw.
        val keyring = parent.keyring!!
        val defaultsPath = parent.defaultsPath
        verify(defaultsPath.exists(), "You don't have a user defaults file in $defaultsPath")
        val config = ConfigFactory.parseFile(
            defaultsPath.toFile(),
            ConfigParseOptions.defaults().setIncluder(ExecIncluder(ExecIncluder.Mode.IGNORE))
        )
        val rootConfigKey = "app.signing-key"
        verify(config.hasPath(rootConfigKey), "No $rootConfigKey setting is found in your user defaults file.")

        val rootKey = config.getString(rootConfigKey)
        // The plain value keyring marks a root key already stored in the keyring, and ends the
        // command without changes.
        if (rootKey == "keyring") {
            printInfo("Your root key is already stored in the keyring, nothing to do.")
            return
        }
        // Without --overwrite, entropy already stored for this defaults path stops the migration,
        // so an existing keyring entry is not replaced.
        if (!overwrite && getRootEntropy(keyring, defaultsPath) != null) {
            printWarning("A root key is already stored in your keyring. If you want to overwrite it, use --overwrite.")
            return
        }

        // Only the first element of the returned pair, the entropy, is stored.
        val oldEntropy = unlockRootEntropy(rootKey).first

        // The keyring is written first; the defaults file is switched to keyring only after this
        // call returns.
        setRootEntropy(keyring, defaultsPath, oldEntropy)
        printInfo("Your default root key has been successfully stored in the keyring.")
        if (updateDefaults) {
            val document = ConfigDocumentFactory.parseFile(defaultsPath.toFile())
            // The unquoted keyring written here is the value that the check on rootKey above
            // matches on later runs.
            val newDoc = document.withValueText(rootConfigKey, "keyring").render()
            defaultsPath.writeText(newDoc)
            println(MimeTypedString.markdown("Your defaults file at `$defaultsPath` has been updated to load the root key from the keyring."))
        } else {
            println(MimeTypedString.markdown("To use the value stored in the keyring, set key `$rootConfigKey = keyring` in your defaults file at `$defaultsPath`."))
        }
    }

    /** Generate a .p12 file holding both the Apple certificate and their private key. */
    private fun Shell.exportApplePKCS12Key() {
        val keyPair = parent.config.signingKey.deriveKeyPairFromRoot(Type.APPLE)
        val mac = parent.config.mac
        // A null app.mac section skips the Apple export with a warning.
        if (mac == null) {
            println(Notice.Warning("Not exporting Mac keys because your app.mac config section is deleted."))
            return
        }

        // dir() is the shell's current directory, which export set with cd.
        val p12file = dir() / "apple.p12"
        if (p12file.exists()) {
            printInfo("Skipping $p12file because it already exists.")
            return
        }

        // The password printed here is the same one passed to saveToPKCS12 below.
        printInfo("Apple private key exported to PKCS12 file with password 'conveyor': $p12file")

        // A self-signed setting has no certificate file to load, so the .p12 then holds the
        // private key with its derived self-signed certificate.
        val certs =
            if (!mac.hasSelfSignedCertificate)
                // single() throws unless the certificate file yields exactly one certificate.
                arrayOf(CryptographicFiles.loadCertificatesFrom(mac.certificateAsPath, null).single())
            else
                (CodeSigningKey.loadFrom(mac, parent.config.signingKey, Type.APPLE, null) as X509SigningKey).certificates.toTypedArray()
        // The private key comes from the root derivation above, while the certificate chain comes
        // from the config or the self-signed key.
        val entry = KeyStore.PrivateKeyEntry(keyPair.private, certs)
        CryptographicFiles.saveToPKCS12(p12file, "conveyor", true, entry)
    }

    private fun Shell.exportGPGKey() {
        val gpgKeyFileName = "gpg.key"
        // The existence check is relative to the shell's current directory, the export output
        // directory.
        if (exists(gpgKeyFileName)) {
            printInfo("Skipping $gpgKeyFileName because it already exists.")
            return
        }

        val keyPair = parent.config.signingKey.deriveKeyPairFromRoot(Type.PGP)
        // The creation date comes from the configured signing key, not from the current time.
        val pgpKey = PGPSigningKey(keyPair, parent.config.signingKey.creationDate)
        val linux: LinuxConfig? = parent.config.linux
        // A null app.linux section skips the GPG export with a warning.
        if (linux == null) {
            println(Notice.Warning("Not exporting Linux keys because your app.linux config section is deleted."))
            return
        }
        printInfo("Exporting Linux GPG key: $gpgKeyFileName")
        // The signer needs the contact email from app.linux, which is why the null check above
        // must come first.
        write(gpgKeyFileName, pgpKey.signer(linux.contactEmail).privateKeyBytes)
    }

    private fun Shell.exportSparkleKey() {
        val sparkleFileName = "sparkle.key"
        if (exists(sparkleFileName)) {
            printInfo("Skipping $sparkleFileName because it already exists.")
            return
        }

        val keyPair = parent.config.signingKey.deriveKeyPairFromRoot(Type.SPARKLE)
        // These are the raw private bytes of the Edwards-curve key; get() throws if the key does
        // not expose them.
        val privateKeyBytes = (keyPair.private as EdECPrivateKey).bytes.get()
        // SHA-512 of the private bytes always yields 64 bytes, which the check below asserts.
        val privateKeyAndPublicKeyBytes = HashShortcuts.sha512(privateKeyBytes)
        check(privateKeyAndPublicKeyBytes.size == 64)
        val publicKeyBytes: ByteArray = CurvePoints.encodeRaw(keyPair.public as EdECPublicKey)
        // The 32-byte size check matches an Ed25519 public point, so any other curve fails here.
        check(publicKeyBytes.size == 32)

        // Layout written: the 64 hashed bytes followed by the 32 public key bytes, 96 bytes in
        // all, then base64-encoded.
        val concatenated: ByteArray = privateKeyAndPublicKeyBytes + publicKeyBytes

        printInfo("Exporting Sparkle key: $sparkleFileName")
        write(sparkleFileName, concatenated.base64())
    }

    private fun Shell.exportPemKey(type: Type) {
        // For Type.WINDOWS the file is windows.key.
        val name = type.name.lowercase()
        val codeSigningKeyFileName = "$name.key"
        val codeSigningKeyFilePath = this.path(codeSigningKeyFileName)
        // Files.notExists is false when existence cannot be determined, so such a path is also
        // treated as present and skipped.
        if (!codeSigningKeyFilePath.notExists()) {
            printInfo("Skipping $codeSigningKeyFileName because it already exists.")
            return
        }

        val keyPair = parent.config.signingKey.deriveKeyPairFromRoot(type)
        printInfo("Exporting Windows keys to PEM: $codeSigningKeyFileName")
        // The JDK encodes private keys as PKCS#8 DER, and DelimitedBase64 frames that encoding in
        // PRIVATE KEY delimiters.
        write(codeSigningKeyFileName, DelimitedBase64("PRIVATE KEY", keyPair.private.encoded).toASCII())
    }
}
