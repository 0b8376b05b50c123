/*
 * Loads the key pair for one of four code-signing uses, either by deriving it from root entropy or
 * by reading a key file or hardware token, and wraps it in the matching CodeSigningKey subclass.
 * loadFrom is the entry point: it gets a key pair plus any certificates stored with it. For the
 * Apple and Windows types it then fills in missing certificates from a "self-signed by" spec or a
 * certificate file, checks their validity dates and builds a fingerprint. Problems the user can
 * fix are raised as UserError with a readable message.
 */
package hydraulic.conveyor.config.models

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.config.views.KeyConfig
import hydraulic.cryptography.CryptographicFiles
import hydraulic.cryptography.RootEntropy
import hydraulic.cryptography.SelfSignedCertificate
import hydraulic.cryptography.UnrecognizedCryptographicFormatException
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.xxhash64
import java.io.FileNotFoundException
import java.math.BigInteger
import java.nio.file.Path
import java.security.KeyPair
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException
import java.security.cert.X509Certificate
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Date
import java.util.EnumSet
import kotlin.io.path.notExists
import org.tinylog.Logger
import org.tinylog.Supplier
import org.tinylog.kotlin.Logger as logger

sealed class CodeSigningKey(val keyPair: KeyPair) {
    /**
     * Each constant supplies the key size, algorithm and key name that
     * RootEntropy.deriveKeyPairFromRoot uses when the configured key is DERIVED.
     */
    enum class Type(override val keySize: Int, override val algorithm: String, override val keyName: String) : RootEntropy.DeterministicKeySpec {
        PGP(256, "EC", "EC"),
        SPARKLE(255, "Ed25519", "Ed25519"),
        APPLE(2048, "RSA", "Apple RSA"),
        WINDOWS(4096, "RSA", "Windows RSA");

        /**
         * Used in user-facing messages; for example WINDOWS becomes "Windows" and PGP becomes
         * "Pgp".
         */
        val capitalized = name.lowercase().replaceFirstChar { it.uppercaseChar() }
    }

    companion object {
        /**
         * A missing path returns false. The test uses contains rather than a suffix match, so a
         * versioned library name such as "libtoken.so.1" still counts as a hardware key library.
         */
        fun isHardwareKey(config: KeyConfig): Boolean {
            val keyPath = Path.of(config.signingKey)
            if (keyPath.notExists()) return false
            val filename = keyPath.fileName.toString().lowercase()
            return filename.contains(".so") || filename.contains(".dylib") || filename.contains(".dll")
        }

        fun loadFrom(
            config: KeyConfig,
            rootEntropy: RootEntropy,
            type: Type,
            passphrase: String?
        ): CodeSigningKey {
            val msg = "Loading signing key $type"
            val starting = "$msg [starting]"
            // The message strings are built before the Supplier, so the lambda only reads a
            // finished value.
            Logger.trace(Supplier { starting })
            val start = System.nanoTime()
            try {
                // Derived keys come with no certificates, so X.509 types always take the fallback
                // lookup below.
                val (pair, certs) = if (config.signingKey == DERIVED) {
                    logger.trace { "Deriving $type key pair from root entropy" }
                    rootEntropy.deriveKeyPairFromRoot(type) to listOf<X509Certificate>()
                } else {
                    loadKeyAndMaybeCertsFromFileOrHSM(config, type, passphrase)
                }

                // PGP keys also carry the root creation date and Sparkle keys carry only the pair;
                // every other type needs a certificate chain.
                return when (type) {
                    Type.PGP -> PGPSigningKey(pair, rootEntropy.creationDate)
                    Type.SPARKLE -> EdDSASigningKey(pair)
                    else -> {
                        // Certificates are looked up only when the key store held none. The
                        // self-signed spec is tried first, and the configured certificate file is
                        // read only when that returns null.
                        val actualCerts = certs.ifEmpty {
                            maybeDeriveSelfSignedCertificate(config.certificate, pair, rootEntropy.creationDate)
                                ?: loadCertsFromConfig(config, type, passphrase, pair)
                        }

                        checkNotExpired(actualCerts, type)
                        // Concatenates the DER encodings of all certificates in chain order and
                        // hashes them with xxhash64 as hex. reduce needs a non-empty list, and
                        // each path that reaches here has at least one certificate.
                        X509SigningKey(pair, actualCerts, actualCerts.map { cert -> cert.encoded }.reduce { acc, bytes -> acc + bytes }.xxhash64().toString(16))
                    }
                }
            } finally {
                // Runs in finally, so the elapsed time is logged even when loading throws.
                val finished = "$msg [finished, took ${Duration.ofNanos(System.nanoTime() - start).toMillis()} msec]"
                Logger.trace(Supplier { finished })
            }
        }

        /**
         * Checks every certificate in the chain, not just the leaf, so an expired intermediate
         * also fails. Either validity exception becomes a UserError.
         */
        private fun checkNotExpired(certs: List<X509Certificate>, type: Type) {
            try {
                for (cert in certs) {
                    val now = Instant.now()
                    cert.checkValidity(Date.from(now))   // check not expired, or not yet valid
                    logger.trace { "Certificate '${cert.subjectX500Principal}' expiry time: ${cert.notAfter}" }
                    // Warns when fewer than 60 days remain. For example, a certificate ending 30
                    // days from now minus 60 days lands 30 days in the past, which is before now,
                    // so the warning is printed.
                    if (cert.notAfter.toInstant().minusSeconds(CERT_EXPIRY_WARNING_DAYS * 24 * 60 * 60).isBefore(now)) {
                        PrintUtils.printWarning("The ${type.capitalized} certificate expires on ${cert.notAfter}, which is within 60 days.")
                    }
                }
            } catch (e: CertificateExpiredException) {
                throw UserError("The ${type.capitalized} certificate or an intermediate has expired.")
            } catch (e: CertificateNotYetValidException) {
                throw UserError("The ${type.capitalized} certificate or an intermediate isn't yet valid.")
            }
        }

        /**
         * Returns null unless the spec starts with one of the two accepted spellings, which lets
         * the caller fall back to a certificate file.
         */
        private fun maybeDeriveSelfSignedCertificate(certSpec: String, keyPair: KeyPair, creationDate: OffsetDateTime): List<X509Certificate>? {
            if (certSpec.startsWith("self-signed by ") || certSpec.startsWith("self signed by ")) {
                val selfSignedCert = SelfSignedCertificate(keyPair).apply {
                    // The expiry and serial depend only on the root creation date and the public
                    // key, not on the current time.
                    expiryTime = creationDate.plusYears(20).toInstant()
                    // For example, "self-signed by CN=Example" yields the name "CN=Example".
                    name = certSpec.removePrefix("self-signed by ").removePrefix("self signed by ")
                    keyUsages = EnumSet.of(SelfSignedCertificate.KeyUsageFlag.DIGITAL_SIGNATURE)
                    signAsCertificateAuthority = false
                    serialNumber = BigInteger.valueOf(keyPair.public.encoded.xxhash64().toLong())
                    // Clears any default extended usages, so code signing is the only extended key
                    // usage on the certificate.
                    extendedKeyUsageFlags.clear()
                    extendedKeyUsageFlags.add(SelfSignedCertificate.ExtendedKeyUsageFlag.CODE_SIGNING.oid)
                }.get()
                logger.debug { "Deriving certificate $selfSignedCert" }
                return listOf(selfSignedCert)
            }
            return null
        }

        /** This handles the case where the user manually specifies the cert chain. */
        private fun loadCertsFromConfig(config: KeyConfig, type: Type, passphrase: String?, pair: KeyPair): List<X509Certificate> {
            val certFile = config.certificateAsPath
            // The file is checked before parsing so the user sees which path to fill in.
            if (certFile.notExists())
                throw FileNotFoundException("No ${type.capitalized} certificate was found, please place one in '$certFile' or alter the configuration.")
            val certs = CryptographicFiles.loadCertificatesFrom(certFile, passphrase)
            UserError.verify(certs.isNotEmpty(), "${certFile.fileName} doesn't appear to contain any certificates.")
            // Only the first certificate is compared with the key pair, so the leaf certificate
            // must come first in the file.
            val pubKey = certs.first().publicKey   // Check cert is valid for key.
            UserError.verify(pubKey == pair.public,
                "The private key (${config.signingKey}) doesn't match the public key found in the certificate file ${config.certificate}.\n" +
                        "Certificate: ${certs.first().subjectX500Principal}\n" +
                        "             $pubKey\n\n" +
                        "Public key from key file: ${pair.public}\n"
            )
            return certs
        }

        private fun loadKeyAndMaybeCertsFromFileOrHSM(
            config: KeyConfig,
            type: Type,
            passphrase: String?
        ): Pair<KeyPair, List<X509Certificate>> {
            // Checked before the hardware test, because isHardwareKey would also report false for
            // a missing path.
            val keystorePath = config.signingKeyAsPath
            if (keystorePath.notExists())
                throw FileNotFoundException("The specified ${type.capitalized} key store path $keystorePath doesn't exist.")
            logger.debug { "Loading code signing key ($type) from ${keystorePath.fileName}" }

            val isHardwareKey = CodeSigningKey.isHardwareKey(config)
            try {
                val keyStoreContents = if (isHardwareKey) {
                    try {
                        val alias = config.signingKeyAlias
                        CryptographicFiles.loadFromHardware(
                            mapOf(
                                "name" to "HSM",
                                "library" to keystorePath.toAbsolutePath().toString()
                            ),
                            UserError.verifyNotNull(passphrase, "Hardware tokens require a passphrase to be supplied.")
                        ).let { keys ->   // Index by alias
                            if (keys.size == 1)
                                keys.values.single()
                            else if (alias != null)
                                UserError.verifyNotNull(keys[alias],
                                    "The key alias '$alias' wasn't found in your HSM. The options are:\n" + keys.keys.bulletedList())
                            else if (keys.containsKey(YUBIKEY_EV_CERT_ALIAS))
                                keys[YUBIKEY_EV_CERT_ALIAS]!!
                            else
                                throw UserError("Your HSM has more than one private key entry. Please specify which one should be used by setting `app.{,windows.}signing-key-alias`. The options are:\n" + keys.keys.bulletedList())
                        }
                    } catch (e: CryptographicFiles.PasswordRequiredException) {
                        // On the hardware path a PasswordRequiredException means a wrong PIN, so
                        // it gets a more specific message than the outer handler.
                        throw UserError("The given passphrase does not match the HSM passphrase or PIN.")
                    } catch (e: KeyStoreException) {
                        // A NoSuchAlgorithmException cause is reported as a token that is not
                        // connected; any other key store failure is rethrown unchanged.
                        if (e.cause is NoSuchAlgorithmException) {
                            throw UserError("The hardware token isn't available - is it plugged in?", e.cause)
                        } else {
                            throw e
                        }
                    }
                } else {
                    CryptographicFiles.loadFrom(keystorePath, passphrase, false)
                }
                val keys = keyStoreContents.filterIsInstance<KeyPair>()
                // Several key pairs are rejected rather than silently choosing one of them.
                if (keys.size > 1) {
                    throw UserError("The key file ${keystorePath.fileName} contains more than one private key.")
                }
                // Any certificates found alongside the key are returned so loadFrom can skip its
                // fallback certificate lookup.
                val certs = keyStoreContents.filterIsInstance<X509Certificate>()
                logger.trace { "${if (isHardwareKey) "HSM" else keystorePath.fileName} contained ${keys.size} keys and ${certs.size} certificates." }
                return keys.single() to certs
            } catch (e: CryptographicFiles.PasswordRequiredException) {
                throw UserError(e)
            } catch (e: UnrecognizedCryptographicFormatException) {
                throw UserError("Key file ${keystorePath.fileName} wasn't in a recognized format.", e)
            }
        }
    }
}

/**
 * Used as the default choice when an HSM holds several keys and no alias is configured.
 */
private const val YUBIKEY_EV_CERT_ALIAS = "X.509 Certificate for PIV Authentication"

/**
 * When signingKey equals this value, the key pair is derived from root entropy instead of being
 * read from a file or token.
 */
const val DERIVED = "derived"

/**
 * Converted to seconds at the comparison in checkNotExpired, which gives 60 × 86400 = 5,184,000
 * seconds.
 */
private const val CERT_EXPIRY_WARNING_DAYS = 60L
