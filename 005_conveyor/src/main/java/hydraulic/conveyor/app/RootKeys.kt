package hydraulic.conveyor.app

import com.github.javakeyring.Keyring
import com.github.javakeyring.PasswordAccessException
import hydraulic.app.printables.PrintUtils
import hydraulic.cryptography.CryptographicFiles
import hydraulic.cryptography.RootEntropy
import hydraulic.cryptography.UnrecognizedCryptographicFormatException
import hydraulic.utils.error.UserError
import java.nio.file.Path
import java.util.Base64

/** The name root keys are filed under in the system keyring. */
private const val KEYRING_SERVICE = "conveyor"

/** Asks for a passphrase without showing what is typed; null when the user just presses enter. */
fun askPassphrase(prompt: String): String? = PrintUtils.prompt(prompt, hideInput = true)?.ifEmpty { null }

/** Reads root key words, turning a missing or wrong passphrase, or words that aren't a root key, into a user error. */
fun loadRootEntropy(value: String, passphrase: String?): RootEntropy = try {
    RootEntropy.parse(value, passphrase, "conveyor")
} catch (e: CryptographicFiles.PasswordRequiredException) {
    // An exception with no message is reported as a wrong passphrase.
    throw UserError(e.message ?: "The passphrase is wrong.", e)
} catch (e: UnrecognizedCryptographicFormatException) {
    throw UserError(e)
}

/**
 * Reads root key words, first with no passphrase; only if the key turns out to be encrypted is the
 * user asked for one, and a missing or wrong one becomes a user error. Returns the entropy and the
 * passphrase given, null when none was needed.
 */
fun unlockRootEntropy(value: String): Pair<RootEntropy, String?> = try {
    RootEntropy.parse(value, null, "conveyor") to null
} catch (e: CryptographicFiles.PasswordRequiredException) {
    // Pressing enter gives null, and a passphrase is required here, so loadRootEntropy reports a
    // user error.
    val passphrase = askPassphrase("Root key passphrase: ")
    loadRootEntropy(value, passphrase) to passphrase
} catch (e: UnrecognizedCryptographicFormatException) {
    throw UserError(e)
}

/** The root key stored in [keyring] for the defaults file at [defaultsPath], if there is one. */
fun getRootEntropy(keyring: Keyring, defaultsPath: Path): RootEntropy? {
    val words = try {
        // The entry is filed under the absolute path, so relative and absolute forms of one path
        // find the same key.
        keyring.getPassword(KEYRING_SERVICE, defaultsPath.toAbsolutePath().toString())
    } catch (e: PasswordAccessException) {
        // An unreadable entry is treated like a missing one; the caller reports it as a user
        // error.
        return null
    }
    // No passphrase is needed, because setRootEntropy stores the words unencrypted.
    return RootEntropy.parse(words, null, "conveyor")
}

/** Stores [entropy] unencrypted in [keyring] for the defaults file at [defaultsPath]; the keyring protects it. */
fun setRootEntropy(keyring: Keyring, defaultsPath: Path, entropy: RootEntropy) {
    keyring.setPassword(KEYRING_SERVICE, defaultsPath.toAbsolutePath().toString(), entropy.toWords(null, "conveyor"))
}

internal fun ByteArray.base64(): String = Base64.getEncoder().encodeToString(this)
