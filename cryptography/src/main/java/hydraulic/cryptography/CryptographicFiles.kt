package hydraulic.cryptography

import org.bouncycastle.asn1.ASN1BitString
import org.bouncycastle.asn1.ASN1Encoding
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1Primitive
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.cms.ContentInfo
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.Certificate
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.openssl.PEMEncryptedKeyPair
import org.bouncycastle.openssl.PEMKeyPair
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo
import org.bouncycastle.pkcs.jcajce.JcaPKCS12SafeBagBuilder
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilder
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder
import java.io.IOException
import java.nio.file.Path
import java.security.KeyPair
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Security
import java.security.UnrecoverableKeyException
import java.security.cert.X509Certificate
import javax.security.auth.login.LoginException
import kotlin.io.path.readBytes
import kotlin.io.path.writeBytes

/** Thrown when data isn't in any key, certificate or root key format that is understood. */
class UnrecognizedCryptographicFormatException(message: String, cause: Throwable? = null) : Exception(message, cause)

/**
 * Reads keys and certificates from files (PEM, DER, PKCS#7, PKCS#12, JKS/JCEKS key stores) and
 * hardware tokens, and writes PKCS#12 files. Keys come back as [KeyPair]s, certificates as
 * [X509Certificate]s, in file order with each key's chain after it.
 */
object CryptographicFiles {
    /** The data is encrypted and the passphrase, password or PIN was missing or wrong. */
    class PasswordRequiredException(message: String, cause: Throwable? = null) : Exception(message, cause)

    /** The certificates in [path], in file order. */
    fun loadCertificatesFrom(path: Path, passphrase: String?): List<X509Certificate> =
        loadFrom(path, passphrase, false).filterIsInstance<X509Certificate>()

    /**
     * Everything in [path]: key pairs (the public half from the key's certificate, else worked out
     * from the private key) and certificates, plus bare public keys as [java.security.PublicKey]s
     * when [includePublicKeys] is set.
     */
    fun loadFrom(path: Path, passphrase: String?, includePublicKeys: Boolean): List<Any> {
        val bytes = path.readBytes()
        /**
         * Files shorter than the magic never match instead of overrunning.
         */
        fun startsWith(vararg magic: Int) = bytes.size >= magic.size && magic.indices.all { bytes[it] == magic[it].toByte() }
        return when {
            // Key stores are told apart by their first four bytes; anything else is PEM text or
            // DER.
            startsWith(0xFE, 0xED, 0xFE, 0xED) -> fromKeyStore(KeyStore.getInstance("JKS"), bytes, passphrase)
            startsWith(0xCE, 0xCE, 0xCE, 0xCE) -> fromKeyStore(KeyStore.getInstance("JCEKS"), bytes, passphrase)
            // Binary DER bytes decode with replacement characters, so they only go to PEM if they
            // contain the marker.
            bytes.decodeToString().contains("-----BEGIN ") -> fromPEM(bytes, passphrase, includePublicKeys)
            else -> fromDER(bytes, passphrase, includePublicKeys)
        }.ifEmpty { throw UnrecognizedCryptographicFormatException("${path.fileName} holds no keys or certificates.") }
    }

    /**
     * The private keys on a PKCS#11 token, by alias, each with its key pair and certificate chain.
     * [config] is a SunPKCS11 configuration ("name", "library", ...); the provider it makes is
     * installed, so that the keys can sign through the JCA. A wrong PIN throws
     * [PasswordRequiredException]; with no token present the JDK offers no PKCS11 key store, so
     * KeyStore.getInstance throws a KeyStoreException caused by NoSuchAlgorithmException.
     */
    fun loadFromHardware(config: Map<String, String>, passphrase: String): Map<String, List<Any>> {
        // Installed so that signing with the token's keys finds it; configured once per name.
        val provider = Security.getProvider("SunPKCS11-" + config["name"])
            ?: Security.getProvider("SunPKCS11").configure("--" + config.entries.joinToString("\n") { "${it.key} = ${it.value}" })
                .also { Security.addProvider(it) }
        // The provider is passed explicitly, so another installed PKCS11 provider is not picked
        // up.
        val store = KeyStore.getInstance("PKCS11", provider)
        try {
            // A token store loads from the device, so there is no stream; the PIN is the password.
            store.load(null, passphrase.toCharArray())
        } catch (e: IOException) {
            // The login failure may sit anywhere in the cause chain, so the whole chain is
            // searched.
            if (generateSequence(e.cause) { it.cause }.any { it is LoginException }) throw PasswordRequiredException("The PIN for the hardware token is wrong.", e)
            throw e
        }
        // Aliases holding only certificates are left out; each key brings its chain along.
        return store.aliases().toList().filter { store.isKeyEntry(it) }.associateWith { entry(store, it, passphrase) }
    }

    /**
     * Writes [entry] to a PKCS#12 file protected by [password]. [legacyEncryption] picks 3DES and a
     * SHA-1 MAC, which older macOS keychains and Windows versions need to import; otherwise AES-256
     * with PBKDF2-SHA256 and a SHA-256 MAC.
     */
    fun saveToPKCS12(path: Path, password: String, legacyEncryption: Boolean, entry: KeyStore.PrivateKeyEntry) {
        val chars = password.toCharArray()
        val encryptor = (if (legacyEncryption) {
            JcePKCSPBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC)
        } else {
            JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC)
                .setPRF(AlgorithmIdentifier(PKCSObjectIdentifiers.id_hmacWithSHA256, DERNull.INSTANCE))
        }).setProvider(Keys.bouncyCastle).setIterationCount(10000).build(chars)
        val chain = entry.certificateChain.map { it as X509Certificate }
        // The local key ID ties the key to its certificate, as key chains expect on import.
        val keyId = DEROctetString(chain.first().publicKey.encoded.sha1())
        val keyBag = JcaPKCS12SafeBagBuilder(entry.privateKey, encryptor)
            .addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, keyId).build()
        val certBags = chain.mapIndexed { i, cert ->
            JcaPKCS12SafeBagBuilder(cert).apply { if (i == 0) addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, keyId) }.build()
        }
        // With no digest given the builder uses a SHA-1 MAC, which the legacy mode needs.
        val mac = if (legacyEncryption) JcePKCS12MacCalculatorBuilder() else JcePKCS12MacCalculatorBuilder(NISTObjectIdentifiers.id_sha256)
        val pfx = PKCS12PfxPduBuilder().apply {
            // The key bag is shrouded by its own encryption, so it goes in as plain data while the
            // certificates are encrypted.
            addEncryptedData(encryptor, certBags.toTypedArray())
            addData(keyBag)
        }.build(mac.setProvider(Keys.bouncyCastle).setIterationCount(10000), chars)
        path.writeBytes(pfx.getEncoded(ASN1Encoding.DER))
    }

    private fun fromKeyStore(store: KeyStore, bytes: ByteArray, passphrase: String?): List<Any> {
        try {
            store.load(bytes.inputStream(), passphrase?.toCharArray())
        } catch (e: IOException) {
            // A wrong store password shows up as an IOException whose direct cause is
            // UnrecoverableKeyException.
            if (e.cause is UnrecoverableKeyException) throw PasswordRequiredException("The key store password is wrong.", e)
            throw e
        }
        // Certificate entries that aren't X.509 are dropped.
        return store.aliases().toList().flatMap { alias ->
            if (store.isKeyEntry(alias)) entry(store, alias, passphrase)
            else listOfNotNull(store.getCertificate(alias) as? X509Certificate)
        }
    }

    private fun entry(store: KeyStore, alias: String, passphrase: String?): List<Any> {
        val key = try {
            store.getKey(alias, passphrase?.toCharArray())
        } catch (e: Exception) {
            // Without a password the JDK fails here in several ways; with one, only on a wrong one.
            if (passphrase == null || e is UnrecoverableKeyException) throw PasswordRequiredException("The key '$alias' needs a password.", e)
            throw e
        } as? PrivateKey ?: return emptyList()
        val chain = store.getCertificateChain(alias)?.map { it as X509Certificate }.orEmpty()
        // The public half comes from the leaf certificate when there is one, else from the private
        // key.
        return listOf(KeyPair(chain.firstOrNull()?.publicKey ?: Keys.publicKeyOf(key), key)) + chain
    }

    private fun fromPEM(bytes: ByteArray, passphrase: String?, includePublicKeys: Boolean): List<Any> {
        val parser = PEMParser(bytes.inputStream().reader())
        val objects = try {
            // readObject returns null at the end of the data, which ends the sequence.
            generateSequence { parser.readObject() }.toList()
        } catch (e: IOException) {
            throw UnrecognizedCryptographicFormatException("Unrecognized PEM data: ${e.message}", e)
        }
        return objects.flatMap { obj ->
            when (obj) {
                is X509CertificateHolder -> listOf(certificate(obj))
                is ContentInfo -> certificatesOf(obj)
                is PEMKeyPair -> listOf(keyPair(Keys.privateKey(obj.privateKeyInfo)))
                is PrivateKeyInfo -> listOf(keyPair(Keys.privateKey(obj)))
                is PKCS8EncryptedPrivateKeyInfo -> listOf(decrypt(obj, passphrase))
                is PEMEncryptedKeyPair -> listOf(decrypting(passphrase) {
                    keyPair(Keys.privateKey(obj.decryptKeyPair(JcePEMDecryptorProviderBuilder().setProvider(Keys.bouncyCastle).build(it)).privateKeyInfo))
                })
                is SubjectPublicKeyInfo -> if (includePublicKeys) listOf(Keys.publicKey(obj)) else emptyList()
                else -> emptyList()
            }
        }
    }

    private fun fromDER(bytes: ByteArray, passphrase: String?, includePublicKeys: Boolean): List<Any> {
        val sequence = try {
            // Anything not a DER sequence fails here, whatever exception the parser throws.
            ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(bytes))
        } catch (e: Exception) {
            throw UnrecognizedCryptographicFormatException("Not a recognized key or certificate format.", e)
        }
        val first = sequence.getObjectAt(0)
        return try {
            when {
                // The order matters. A PFX starts with version 3 and a private key with another
                // version. A ContentInfo starts with an OID, and a certificate has three parts. A
                // public key has a BIT STRING second, and what is left is treated as an encrypted
                // key.
                first is ASN1Integer && first.hasValue(3) -> fromKeyStore(KeyStore.getInstance("PKCS12"), bytes, passphrase)
                first is ASN1Integer -> listOf(keyPair(Keys.privateKey(PrivateKeyInfo.getInstance(sequence))))
                first is ASN1ObjectIdentifier -> certificatesOf(ContentInfo.getInstance(sequence))
                sequence.size() == 3 -> listOf(certificate(X509CertificateHolder(Certificate.getInstance(sequence))))
                sequence.getObjectAt(1) is ASN1BitString ->
                    if (includePublicKeys) listOf(Keys.publicKey(SubjectPublicKeyInfo.getInstance(sequence))) else emptyList()
                else -> listOf(decrypt(PKCS8EncryptedPrivateKeyInfo(EncryptedPrivateKeyInfo.getInstance(sequence)), passphrase))
            }
        } catch (e: IllegalArgumentException) {
            throw UnrecognizedCryptographicFormatException("Not a recognized key or certificate format.", e)
        }
    }

    private fun decrypt(info: PKCS8EncryptedPrivateKeyInfo, passphrase: String?): KeyPair = decrypting(passphrase) {
        keyPair(Keys.privateKey(info.decryptPrivateKeyInfo(JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(Keys.bouncyCastle).build(it))))
    }

    private inline fun <T> decrypting(passphrase: String?, block: (CharArray) -> T): T {
        // A missing passphrase fails before any attempt to decrypt.
        if (passphrase == null) throw PasswordRequiredException("The private key is encrypted: a passphrase is required.")
        return try {
            block(passphrase.toCharArray())
        } catch (e: Exception) {
            // Format errors pass through; any other failure is taken to mean a wrong passphrase.
            if (e is UnrecognizedCryptographicFormatException) throw e
            throw PasswordRequiredException("The passphrase for the private key is wrong.", e)
        }
    }

    /**
     * The public half is always worked out from the private key here.
     */
    private fun keyPair(key: PrivateKey) = KeyPair(Keys.publicKeyOf(key), key)

    private fun certificate(holder: X509CertificateHolder): X509Certificate = JcaX509CertificateConverter().getCertificate(holder)

    private fun certificatesOf(info: ContentInfo): List<X509Certificate> =
        CMSSignedData(info).certificates.getMatches(null).map(::certificate)
}
