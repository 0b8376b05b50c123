package hydraulic.conveyor.app

import com.github.javakeyring.Keyring
import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigValueFactory
import com.typesafe.config.parser.ConfigDocumentFactory
import dev.hydraulic.types.machines.Machine
import hydraulic.app.Application
import hydraulic.app.Application.Generate
import hydraulic.app.printables.PrintUtils.printInfo
import hydraulic.config.ExecIncluder
import hydraulic.conveyor.config.models.CodeSigningKey
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.AppConfigAssembler
import hydraulic.cryptography.DelimitedBase64
import hydraulic.cryptography.RootEntropy
import hydraulic.diskcache.impl.GigabytesToBytes
import hydraulic.factory.builds.Build
import hydraulic.factory.builds.BuildSystemApplication
import hydraulic.utils.error.UserError
import hydraulic.utils.os.OperatingSystemPaths
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder
import picocli.CommandLine.Command
import picocli.CommandLine.Option

/**
 * The `conveyor` command: builds packages and a download site from a conveyor.conf, and manages
 * signing keys.
 */
@Generate(
    cliName = "conveyor",
    vendor = "Hydraulic",
    description = ["Packages apps for Windows, macOS and Linux, and builds a download site for them."]
)
@Command(subcommands = [KeysCommand::class, MakeCommand::class])
abstract class Conveyor : Application, BuildSystemApplication {
    @Option(names = ["-f", "--config"], paramLabel = "FILE", description = ["The config file (default: conveyor.conf in the working directory)."])
    var configFile: Path = Path.of("conveyor.conf")

    @Option(names = ["-K"], paramLabel = "KEY=VALUE", description = ["Sets a config key, overriding the config file, e.g. -Kapp.machines=linux.amd64.glibc."])
    var overrides: Map<String, String> = LinkedHashMap()

    @Option(names = ["--conf-dir"], paramLabel = "DIR", description = ["The folder holding your defaults.conf, which every build reads."])
    var confDir: Path = OperatingSystemPaths.configDir("Hydraulic", "conveyor")

    @Option(names = ["--cache-dir"], paramLabel = "DIR", description = ["Where built task outputs are cached between builds."])
    var cacheDir: Path = OperatingSystemPaths.cacheDir("Hydraulic", "conveyor")

    /**
     * 10L shl 30 is 10 × 1,073,741,824 = 10,737,418,240 bytes. The converter turns the gigabytes
     * typed on the command line into bytes in the same way.
     */
    @Option(names = ["--cache-limit"], paramLabel = "GB", converter = [GigabytesToBytes::class], description = ["How big the cache may grow, in gigabytes (default: 10)."])
    var cacheLimit: Long = 10L shl 30

    @Option(names = ["--data-dir"], paramLabel = "DIR", description = ["Where data kept between builds is stored."])
    var dataDir: Path = OperatingSystemPaths.dataDir("Hydraulic", "conveyor")

    @Option(names = ["--shutdown-timeout"], paramLabel = "DURATION", description = ["How long to wait for the cache to be free, e.g. PT60S (default: one minute)."])
    var shutdownTimeout: Duration = Duration.ofMinutes(1)

    /** The last build made, for tests that look at its tasks. */
    override lateinit var build: Build

    /** The user's defaults file, read beneath every config; `keys generate` puts the root key there. */
    val defaultsPath: Path get() = confDir.resolve("defaults.conf")

    /** The system keyring, or null where there is none this program can use. */
    val keyring: Keyring? by lazy {
        // The keyring is created only when first needed, so only runs that ask for it depend on
        // one existing.
        try {
            Keyring.create()
        } catch (e: Exception) {
            // Any failure to create one counts as having no keyring. unlockRootKey turns that into
            // a user error only when app.signing-key is 'keyring'.
            null
        }
    }

    /**
     * The app's config: the built-in defaults, under the user's defaults file, under the config
     * file, under the -K overrides, with the values computed from them.
     */
    val config: AppConfig by lazy { loadConfig() }

    private fun loadConfig(): AppConfig {
        val file = configFile.toAbsolutePath()
        UserError.verify(file.exists(), "There is no config file at $file. Create one, or name it with -f.")
        // Includes in these files may run commands. A missing file is an error rather than an
        // empty config.
        val options = ConfigParseOptions.defaults().setIncluder(ExecIncluder(ExecIncluder.Mode.EXECUTE)).setAllowMissing(false)
        val userConfig = ConfigFactory.parseFile(file.toFile(), options)
        // The defaults file is optional; when it is absent it adds nothing.
        val userDefaults = if (defaultsPath.exists()) ConfigFactory.parseFile(defaultsPath.toFile(), options) else ConfigFactory.empty()
        // withFallback lets the earlier config win: -K overrides, then the config file, then the
        // defaults file.
        val initial = overrideConfig().withFallback(userConfig).withFallback(userDefaults)
        val builtIn = ConfigFactory.parseResources(Conveyor::class.java, "defaults.conf", ConfigParseOptions.defaults().setAllowMissing(false))
        // The compatibility level is read with the built-in defaults under everything, so it has a
        // value even when no file sets one. The assembler needs it before it can assemble.
        val compatibilityLevel = initial.withFallback(builtIn).getInt("conveyor.compatibility-level")
        // Only a reference to unlockRootKey is passed. AppConfig calls it lazily, so the key is
        // unlocked, and a passphrase asked for, only when the signing key is first read.
        return AppConfig(AppConfigAssembler(userConfig.origin(), compatibilityLevel).assemble(initial, builtIn), ::unlockRootKey)
    }

    /** The -K settings. A value in [ ] or { } is read as HOCON, any other as a plain string. */
    private fun overrideConfig(): Config = overrides.entries.fold(ConfigFactory.empty("command line")) { config, (key, value) ->
        val v = value.trim()
        // Prefixing "v = " lets parseString, which reads an object, take a bare list or object.
        // For example, -Kapp.machines=[windows.amd64, linux.amd64.glibc] gives a list of two. A
        // plain value keeps its surrounding spaces, because only the test and the parse use the
        // trimmed text.
        val parsed = if (v.startsWith("[") || v.startsWith("{")) ConfigFactory.parseString("v = $v").getValue("v")
                     else ConfigValueFactory.fromAnyRef(value, "command line -K$key")
        // The key is a path, so app.machines sets machines inside app.
        config.withValue(key, parsed)
    }

    /** Unlocks the root key `app.signing-key` names, asking for its passphrase if it's encrypted. */
    private fun unlockRootKey(value: String): Pair<RootEntropy, String?> {
        // The keyring entry is looked up by the defaults file's absolute path, so another
        // --conf-dir finds another key. The key is stored there unencrypted, hence the null
        // passphrase.
        if (value == "keyring") {
            val keyring = keyring ?: throw UserError("Your app.signing-key is 'keyring', but no usable keyring has been found in your system.")
            return (getRootEntropy(keyring, defaultsPath) ?: throw UserError("There is no root key for $defaultsPath in your keyring.")) to null
        }
        return unlockRootEntropy(value)
    }

    /**
     * Generates root entropy and deterministically derived CSRs for Mac and Windows: the root key is
     * added to the defaults file, which must not hold one already, and `apple.csr` and
     * `windows.csr` are written to [output] (the working directory by default).
     */
    fun generateKeys(subject: String?, output: Path?, noPassphrase: Boolean) {
        // With no subject, the CSRs name CN=NotSpecified.
        val name = try { X500Name(subject ?: "CN=NotSpecified") }
                   catch (e: IllegalArgumentException) { throw UserError("'$subject' isn't an X.500 name, such as CN=Your Name.", e) }
        val defaults = if (defaultsPath.exists()) defaultsPath.readText() else ""
        // A root key already present is never replaced, because every derived key would change
        // with it.
        UserError.verify(
            !ConfigFactory.parseString(defaults).hasPath("app.signing-key"),
            "Your defaults file at $defaultsPath already holds a root key (app.signing-key). Remove it first if you really want a new one."
        )
        // Pressing enter gives null, which means no passphrase and no confirmation prompt.
        val passphrase = if (noPassphrase) null else askPassphrase("Enter a passphrase to protect the root key, or press enter for none: ")
        if (passphrase != null)
            UserError.verify(askPassphrase("Enter the passphrase again: ") == passphrase, "The two passphrases didn't match.")

        val entropy = RootEntropy.generate()
        val words = entropy.toWords(passphrase, "conveyor")
        val outputDir = output ?: Path.of(".")
        Files.createDirectories(outputDir)
        for (type in listOf(CodeSigningKey.Type.APPLE, CodeSigningKey.Type.WINDOWS)) {
            val keyPair = entropy.deriveKeyPairFromRoot(type)
            val csr = JcaPKCS10CertificationRequestBuilder(name, keyPair.public)
                .build(JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private))
            // For example, APPLE gives apple.csr.
            val file = outputDir.resolve("${type.name.lowercase()}.csr")
            file.writeText(DelimitedBase64("CERTIFICATE REQUEST", csr.encoded).toASCII())
            printInfo("${type.capitalized} certificate signing request written to $file")
        }

        // The defaults file is written only after both CSRs. If writing a CSR fails, the check
        // above doesn't stop a second attempt.
        Files.createDirectories(defaultsPath.toAbsolutePath().parent)
        val document = ConfigDocumentFactory.parseString(defaults)
        // The document is edited as text, so the rest of the file, comments included, is kept.
        defaultsPath.writeText(document.withValueText("app.signing-key", "\"$words\"").render())
        printInfo("Your root key was written to $defaultsPath. Keep a copy somewhere safe: every signing key is derived from it.")
    }

    companion object {
        /** Runs a command's [body], reporting the mistakes the config readers find in the user's files as user errors. */
        internal inline fun <T> reportingUserErrors(body: () -> T): T = try {
            body()
        } catch (e: ConfigException) {
            // Config readers throw ConfigException for mistakes in the user's files, so these are
            // reported as user errors rather than as crashes.
            throw UserError(e)
        }

        /** The machines packages can be built for. */
        val supportedMachines: Set<Machine> = setOf(Machine.WINDOWS_AMD64, Machine.MACOS_AMD64, Machine.MACOS_AARCH64, Machine.LINUX_AMD64)
    }
}
