/*
 * Code-signs macOS Mach-O binaries, either across an app bundle tree or inside a jar, by calling a
 * native signing routine through the JDK foreign linker and answering its upcall with a CMS
 * signature built on the JVM. The public entry points write the certificate chain to a temporary
 * PEM file. They then hand off to recursive bundle signing or to jar-entry signing, and both
 * routes send each binary through signFile. signFile serializes native calls on a lock held by
 * LibMacSigning and copies paths and hashes into native memory. It then returns the
 * per-architecture CDHashes that the callback recorded in lastCDHashes during that call. Nested
 * bundles are signed before their parent, and within a bundle the loose binaries come before the
 * resource seal, which is generated before the main executable that receives it.
 */
package hydraulic.conveyor.mac

import com.typesafe.config.ConfigObject
import dev.hydraulic.types.machines.CPUArchitecture
import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.cryptography.CMSMessageSigner
import hydraulic.cryptography.TimestampServer
import hydraulic.cryptography.getSubjectNameComponent
import hydraulic.cryptography.sha1
import hydraulic.kotlin.utils.assertIsDirectory
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.text.splitToLineList
import hydraulic.kotlin.utils.text.toHexString
import hydraulic.progress.ProgressEmitter
import hydraulic.progress.ProgressReport
import hydraulic.shell.Shell
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import hydraulic.utils.os.CurrentOperatingSystem
import hydraulic.utils.text.ComparableVersion
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.nio.file.FileSystems
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Locale
import jdk.incubator.foreign.CLinker
import jdk.incubator.foreign.CLinker.C_INT
import jdk.incubator.foreign.CLinker.C_POINTER
import jdk.incubator.foreign.FunctionDescriptor
import jdk.incubator.foreign.MemoryAddress
import jdk.incubator.foreign.MemorySegment
import jdk.incubator.foreign.ResourceScope
import kotlin.concurrent.withLock
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.copyTo
import kotlin.io.path.deleteExisting
import kotlin.io.path.exists
import kotlin.io.path.isReadable
import kotlin.io.path.isRegularFile
import kotlin.io.path.moveTo
import kotlin.io.path.name
import kotlin.io.path.relativeTo
import kotlin.io.path.walk
import kotlin.io.path.writeText
import kotlin.reflect.jvm.javaMethod
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Holds one signing identity. With the default minimum of 10.14.0, which is below 11, the callback
 * leaves CMS algorithm protection off.
 */
class MacSignerImpl(private val signingKey: X509SigningKey,
                    private val minMacOSVersion: ComparableVersion = ComparableVersion("10.14.0")) {

    private val privateKey = signingKey.keyPair.private
    /**
     * singleOrNull gives null both for zero certificates and for two or more, so both cases end in
     * this same UserError.
     */
    private val developerCertificate = signingKey.certificates.singleOrNull() ?: throw UserError("The Apple certificates file either doesn't contain a certificate or contains more than one. It should contain only the developer certificate, not any Apple intermediates or roots.")
    /**
     * The hex form is passed to generateCodeResources as the seal argument when the certificate is
     * self-signed.
     */
    private val developerCertificateSHA1 = developerCertificate.encoded.sha1().toHexString()
    /**
     * The same SHA-1 bytes, copied into native memory owned by LibMacSigning.scope, are passed to
     * every native sign call.
     */
    private val developerCertificateSHA1Ptr: MemoryAddress = developerCertificate.encoded.sha1().byteArrayToScope()
    /**
     * A certificate counts as self-signed when its subject and issuer names are equal.
     */
    private val selfSigned = developerCertificate.subjectX500Principal == developerCertificate.issuerX500Principal
    /**
     * A self-signed identity gets a one-certificate list. Otherwise the two certificates returned
     * by AppleCertificateUtilities.getPath are placed before the developer certificate, giving a
     * list of three.
     */
    private val cmsSigningCallback = if (selfSigned) CMSSigningCallback(privateKey, listOf(developerCertificate), minMacOSVersion) else {
        val (firstChainCert, secondChainCert) = AppleCertificateUtilities.getPath(developerCertificate)
        CMSSigningCallback(privateKey, listOf(firstChainCert, secondChainCert, developerCertificate), minMacOSVersion)
    }
    /**
     * A native function pointer to this instance's generateCMS, created once and passed as the
     * last argument of each native sign call.
     */
    private val signingCBAddress = signingUpcall(LibMacSigning.cLinker, cmsSigningCallback, LibMacSigning.scope)

    @VisibleForTesting
    internal var forceNonSelfSignedResourceSeals = false

    init {
        if (debugMacSigning)
           Files.createDirectories(Path.of("/tmp/zsign_debug"))
    }

    @OptIn(ExperimentalPathApi::class)
    fun signBundle(path: Path, entitlementsPList: ConfigObject, attrsDir: Path, progress: Progress.Consumer) {
        assertIsDirectory(attrsDir)

        val entitlementsPListXML = asApplePList(entitlementsPList, indentChars = 4)
        // This only prints a warning; signing still goes ahead with the entitlement.
        if (entitlementsPList.containsKey("com.apple.security.get-task-allow"))
            PrintUtils.printWarning("The get-task-allow entitlement will yield an un-notarizable binary.")

        // Delete old signatures.
        path.walk().forEach { file ->
            if (file.name == "CodeResources" && file.parent.name == "Contents" && file.isRegularFile()) {
                Logger.debug { "Deleting old signature: $file" }
                Files.delete(file)
            }
        }

        val macBundle = MacBundle.from(path)

        Logger.debug { "Signing bundle $path with entitlements $entitlementsPList" }
        // The PEM file exists only while the recursive signing runs, and withCertOnDisk deletes it
        // afterwards.
        withCertOnDisk { certOnDisk ->
            signBundle(macBundle, entitlementsPListXML, certOnDisk, attrsDir, progress)
        }

        if (debugMacSigning) Shell.at(Path.of(".")).use { it.rm(".zsign_debug") }
    }

    /**
     * The entitlements are rendered to plist XML once and reused for every binary found in the
     * jar.
     */
    fun signJarContents(jarPath: Path, entitlementsPList: ConfigObject, bundleId: String, progress: Progress.Consumer) {
        val entitlementsPListXML = asApplePList(entitlementsPList, indentChars = 4)

        Logger.debug { "Signing contents of jar $jarPath with entitlements $entitlementsPList" }
        withCertOnDisk { certOnDisk ->
            signJarContents(jarPath, entitlementsPListXML, certOnDisk, bundleId, progress)
        }
    }

    /**
     * Each certificate of the signing key is written as PEM, one after another, into a fresh temp
     * file. The finally block deletes the file even when block throws.
     */
    private inline fun withCertOnDisk(block: (Path) -> Unit) {
        val certOnDisk = Files.createTempFile(".tmp", ".cer")
        try {
            Logger.trace { "Writing out cert file $certOnDisk (will be deleted later)" }
            certOnDisk.writeText(signingKey.certificates.joinToLines { it.encoded.toPEM() })
            block(certOnDisk)
        } finally {
            Files.delete(certOnDisk)
        }
    }

    /**
     * Nested bundles are signed depth-first before this bundle's own binaries. The progress total
     * is the number of Mach-O files plus one for the executable step, so three loose binaries give
     * a total of 4.
     */
    private fun signBundle(bundle: MacBundle, entitlementsPListXML: String, certOnDisk: Path, attrsDir: Path, progress: Progress.Consumer) {
        for (nested in bundle.scanResults.nestedBundles)
            signBundle(nested, entitlementsPListXML, certOnDisk, attrsDir, progress)

        val machOFiles = bundle.scanResults.machOFiles

        val type = bundle.type.name.lowercase(Locale.ROOT)
        val job = ProgressReport("Sign ${type} bundle ${bundle.displayName}", machOFiles.size.toLong() + 1)
        val emitter = ProgressEmitter(job, progress)

        for (machOFile in machOFiles) {
            val binaryID = makeBinaryID(bundle.bundleID, machOFile)

            // The binary is signed as a temporary copy, which is then copied back over the original.
            val tmpMachO = machOFile.parent.resolve(machOFile.name + ".tmp")
            // The original is moved aside as name.tmp, signed there, copied back and the temp file
            // deleted. Loose binaries receive no Info.plist hashes and no resource seal (both
            // null).
            machOFile.moveTo(tmpMachO, overwrite=true)

            signFile(tmpMachO, entitlementsPListXML, null, binaryID, null, machOFile.relativeTo(bundle.contentRoot).toString(), certOnDisk)

            tmpMachO.copyTo(machOFile, overwrite=true)
            tmpMachO.deleteExisting()

            emitter.increment()
        }


        // The seal argument is the developer certificate's SHA-1 hex only when the certificate is
        // self-signed and forceNonSelfSignedResourceSeals is false; in every other case it is
        // null.
        val codeResources = bundle.generateCodeResources(
            if (forceNonSelfSignedResourceSeals) {
                null
            } else if (selfSigned) {
                developerCertificateSHA1
            } else null,
            attrsDir
        )
        bundle.codeResources = codeResources

        // If the executable is missing or is not Mach-O, the seal is still generated and stored,
        // but no executable signature is made and no attributes are saved.
        if (!bundle.exe.isReadable() || !MacBundle.isMachOFile(bundle.exe)) {
            Logger.debug("Bundle EXE is not readable or not a Mach-O file (${bundle.exe})")
        } else {
            // The executable is signed as a temporary copy, which is then copied back over the original.
            val tmpMachO = bundle.exe.parent.resolve(bundle.exe.name + ".tmp")
            bundle.exe.moveTo(tmpMachO, overwrite=true)
            // Only the main executable gets the Info.plist hashes, the bundle ID itself and the
            // resource seal. The returned map holds one CDHash per architecture signed.
            val cmsHashes =
                    signFile(
                        machO = tmpMachO, entitlementsPListXML = entitlementsPListXML, infoPList = bundle.infoPList,
                        bundleID = bundle.bundleID, codeResources = codeResources,
                        traceId = bundle.exe.relativeTo(bundle.contentRoot).toString(), certOnDisk = certOnDisk)
            tmpMachO.copyTo(bundle.exe, overwrite=true)
            tmpMachO.deleteExisting()

            val signedBy = developerCertificate.getSubjectNameComponent("CN")
            // The saved attributes record the certificate's CN and the CDHashes keyed by each
            // architecture's identifier.
            bundle.saveAttributes(attrsDir, MacBundle.BundleAttributes(
                    signedBy,
                    cmsHashes.mapKeys { it.key.identifier }
            ))
        }

        emitter.increment()
    }

    @VisibleForTesting
    internal fun makeBinaryID(bundleID: String, macho: Path, jarPath: Path? = null) = buildString {
        append(bundleID)
        append('.')
        if (jarPath != null) {
            append(stripName(jarPath.fileName.toString()).removeSuffix(".jar"))
            append('.')
        }
        append(stripName(macho.fileName.toString()).removeSuffix(".dylib").removeSuffix(".jnilib"))
    }

    /** Create a hash, given a [MessageDigest] algorithm, for the given [string]. */
    private fun hashString(algorithm: String, string: String): ByteArray {
        // The string is encoded as UTF-8 before hashing, so SHA-1 yields 20 bytes and SHA-256
        // yields 32.
        val messageDigest = MessageDigest.getInstance(algorithm)
        return messageDigest.digest(string.toByteArray(Charsets.UTF_8))
    }

    /** Keeps only letters, digits, `-`, `_` and `.` from the [input] string
     * and then converts the string to lowercase. */
    private fun stripName(input: String) =
            input.filter { it.isLetterOrDigit() || it == '-' || it == '_' || it == '.' }.lowercase(Locale.ROOT)

    /**
     * The jar is opened as a zip filesystem, and its Mach-O entries are collected before any are
     * changed. Writes to entries go back into the jar when the filesystem is closed by use.
     */
    private fun signJarContents(jarFile: Path, entitlementsPListXML: String, certOnDisk: Path, bundleId: String, progress: Progress.Consumer) {
        FileSystems.newFileSystem(jarFile).use { zipFs ->
            val machOEntries = ArrayList<Path>()
            // A zip filesystem has one root, which single() requires.
            Files.walkFileTree(zipFs.rootDirectories.single(), object : SimpleFileVisitor<Path>() {
                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    if (MacBundle.isMachOFile(file))
                        machOEntries.add(file)
                    return FileVisitResult.CONTINUE
                }
            })
            // A jar with no Mach-O entries returns before any progress report is created.
            if (machOEntries.isEmpty()) return
            val job = ProgressReport("Sign contents of ${jarFile.fileName}", machOEntries.size.toLong())
            val emitter = ProgressEmitter(job, progress)
            Shell.at(Path.of(".")).use { shell ->
                val tmpDir = shell.mktmp()
                shell.cd(tmpDir) {
                    // Each binary is extracted from the jar, signed and written back into it.
                    for (machOEntry in machOEntries) {
                        // The temp copy is named by the entry's file name only, so entries with
                        // the same name in different folders reuse one temp path in turn.
                        val extracted = tmpDir.resolve(machOEntry.fileName.toString())
                        machOEntry.copyTo(extracted, overwrite = true)
                        // The binary ID combines the given bundle ID, the jar name and the binary
                        // name. The entry path is used as the trace id.
                        signFile(extracted, entitlementsPListXML, null, makeBinaryID(bundleId, machOEntry, jarFile), null, machOEntry.toString(), certOnDisk)
                        extracted.copyTo(machOEntry, overwrite = true)
                        emitter.increment()
                    }
                }
            }
        }
    }

    @VisibleForTesting
    internal fun signFile(machO: Path, entitlementsPListXML: String, infoPList: String?, bundleID: String?, codeResources: String?, traceId: String, certOnDisk: Path): Map<CPUArchitecture, String> {
        // Only sign one file at a time.
        return LibMacSigning.lock.withLock { signFileLocked(machO, certOnDisk, entitlementsPListXML, infoPList, bundleID, codeResources, traceId) }
    }

    private fun signFileLocked(machO: Path, certOnDisk: Path, entitlementsPListXML: String, infoPList: String?, bundleID: String?, codeResources: String?, traceId: String): Map<CPUArchitecture, String> {
        // Absolute path of an existing file, with the long path prefix on Windows.
        fun nativePath(path: Path): String {
            // require throws IllegalArgumentException if the file does not exist.
            var result = path.toAbsolutePath().also { require(it.exists()) }.toString()
            if (CurrentOperatingSystem.isRunningOnWindows())
                result = "\\\\?\\" + result
            return result
        }

        val machOExe = nativePath(machO)
        val cert = nativePath(certOnDisk)
        val emptyPassword = ""
        // Address zero is passed wherever an optional argument is absent.
        val nullPtr = MemoryAddress.ofLong(0L)
        // The C strings are allocated in LibMacSigning.scope, the same scope that holds the
        // callback stub and the certificate hash.
        val machOExePtr = CLinker.toCString(machOExe, LibMacSigning.scope)
        val certOnDiskPtr = CLinker.toCString(cert, LibMacSigning.scope)
        val emptyPasswordPtr = CLinker.toCString(emptyPassword, LibMacSigning.scope)
        val entitlementsPListPtr = CLinker.toCString(entitlementsPListXML, LibMacSigning.scope)
        // Without an Info.plist, both hash pointers are null. Note that the SHA-256 pointer is
        // passed before the SHA-1 one in the native call.
        val sha1InfoPtr = if (infoPList != null) hashString("SHA-1", infoPList).byteArrayToScope() else nullPtr
        val sha256InfoPtr = if (infoPList != null) hashString("SHA-256", infoPList).byteArrayToScope() else nullPtr

        // A missing bundle ID is passed as a null pointer.
        val bundleIDPtr = bundleID?.let { CLinker.toCString(it, LibMacSigning.scope) } ?: nullPtr

        // CodeResources is only supplied when signing a bundle's main executable.
        val codeResourcesPtr = codeResources?.let { CLinker.toCString(it, LibMacSigning.scope)} ?: nullPtr

        Logger.trace { "Signing $machO with bundle ID $bundleID" }
        // The map is cleared first, so the result holds only the architectures that the callback
        // saw during this native call.
        cmsSigningCallback.lastCDHashes.clear()
        Shell.at(Path.of(".")).use { shell ->
            val permsToRestore = shell.permissions(machO)
            // invokeExact needs the argument and return types to match the handle exactly, hence
            // the cast to Int. The order of arguments must match the native signature.
            val zsignRC = LibMacSigning.signMachOHandle.invokeExact(
                    machOExePtr.address(),
                    certOnDiskPtr.address(),
                    emptyPasswordPtr.address(),
                    entitlementsPListPtr.address(),
                    sha256InfoPtr.address(),
                    sha1InfoPtr.address(),
                    bundleIDPtr.address(),
                    codeResourcesPtr.address(),
                    developerCertificateSHA1Ptr.address(),
                    signingCBAddress
            ) as Int
            // Zero is success. -3 becomes a UserError that asks for header padding, and any other
            // code becomes a plain Exception carrying that code.
            when (zsignRC) {
                0 -> Unit
                -3 -> throw UserError("Signing Mac binary ${machO.fileName} failed. " +
                        "Please ensure the binary was linked using the `-headerpad 0xFF` flag to Apple's ld.")
                else -> throw Exception("Signing ${machO.fileName} failed, please consult logs  for more info ($zsignRC).")
            }

            Logger.trace { "Signed $traceId" }
            shell.chmod(machO, permsToRestore, emptySet())
        }
        // A copy is returned, so the next call's clear does not change maps already handed out.
        return cmsSigningCallback.lastCDHashes.toMap()
    }

    /**
     * The native segment has the array's exact size and lives as long as LibMacSigning.scope.
     */
    private fun ByteArray.byteArrayToScope(): MemoryAddress {
        val segment = MemorySegment.allocateNative(size.toLong(), LibMacSigning.scope)
        segment.asByteBuffer().put(this)
        return segment.address()
    }

    /** Generates callback pointer for zsign to generate the CMS signature. */
    private fun signingUpcall(linker: CLinker, cmsGenerator: CMSSigningCallback, scope: ResourceScope) =
        linker.upcallStub(
            cmsGenerator.handle,
            FunctionDescriptor.of(
                C_INT,
                C_POINTER, // codeDirectorySlot
                C_INT, // codeDirectorySlotSize
                C_POINTER, // CDHashesPList
                C_INT, // CDHashesPListSize
                C_POINTER, // architecture
                C_POINTER, // CMS buffer
                C_INT, // CMS buffer size
            ),
            scope)

    /** Provides callback for zsign to generate the CMS signature
     *
     * @property privateKey required for signing.
     * @property certs is required for signature verification to pass.
     * @property minMacOSVersion is used to determine whether [CMSAlgorithmProtection]
     * needs to be added to the CMS signature (introduced in MacOS 11). */
    internal class CMSSigningCallback(private val privateKey: PrivateKey,
                                      private val certs: List<X509Certificate>,
                                      minMacOSVersion: ComparableVersion) {
        // Protection is on only when the minimum is at least 11; for example, 10.14.0 gives false
        // and 11.0 gives true.
        private val minMacOSForCMSAlgoProtection = ComparableVersion("11")
        // One timestamp client per callback, shared by every signature it produces.
        private val timestamper = TimestampServer(appleServiceURL("http://timestamp.apple.com/ts01"), null)
        // Written by generateCMS with one entry per architecture, and read and cleared by
        // signFileLocked under the shared lock.
        val lastCDHashes = HashMap<CPUArchitecture, String>()


        /** Ensures that signature verification (performed by Apple),
         * will pass for Mac OS 11+ devices. */
        val useCMSAlgorithmProtection: Boolean = minMacOSVersion >= minMacOSForCMSAlgoProtection
        val handle: MethodHandle

        init {
            Logger.debug { "ZSign CMS callback created [useCMSAlgorithmProtection=${this.useCMSAlgorithmProtection}]" }
            // The handle is bound to this instance, so the native upcall supplies only the seven
            // declared arguments.
            this.handle = MethodHandles.lookup()
                    .unreflect(::generateCMS.javaMethod)
                    .bindTo(this)
        }

        // Returns the byte length of the signature written to out, or 0 on any failure. Every
        // Throwable is caught, so nothing is thrown back into native code.
        fun generateCMS(
                codeDirectorySlot: MemoryAddress,
                codeDirectorySlotSize: Int,
                cdHashesPList: MemoryAddress,
                cdHashesPListSize: Int,
                archStr: MemoryAddress,
                out: MemoryAddress,
                outSize: Int,
        ): Int = try {
            require(codeDirectorySlotSize > 0)
            require(cdHashesPListSize > 0)
            require(outSize > 0)
            // The raw addresses are wrapped as global-scope segments of the sizes native code
            // gave, so closing is left to the native caller that owns the memory.
            val codeDirectorySlotSegment = codeDirectorySlot.asSegment(codeDirectorySlotSize.toLong(), ResourceScope.globalScope())
            val cdHashesSegment = cdHashesPList.asSegment(cdHashesPListSize.toLong(), ResourceScope.globalScope())
            val encodedSignatureSpace = out.asSegment(outSize.toLong(), ResourceScope.globalScope())

            val signer =  CMSMessageSigner(privateKey, certs, timestamper)
            // CDHashes plist attribute.
            signer.addSignedAttribute("1.2.840.113635.100.9.1", cdHashesSegment.toByteArray())
            signer.setAlgorithmProtection(useCMSAlgorithmProtection)
            // The CDHashes plist is read as text, and its line at index 10 is trimmed,
            // base64-decoded and hex-encoded. A plist with fewer than eleven lines throws, which
            // returns 0.
            val cdHash = Base64.getDecoder().decode(cdHashesSegment.toByteArray().decodeToString()
                    .splitToLineList()[10]
                    .trim())
                    .toHexString()
            val arch = CLinker.toJavaString(archStr)
            Logger.trace { "CDHash for $arch is $cdHash" }
            // An architecture string that CPUArchitecture.from does not recognize makes !! throw,
            // so the call returns 0.
            lastCDHashes[CPUArchitecture.from(arch)!!] = cdHash
            // The code directory bytes are signed detached, so the signature does not embed them.
            val signature = signer.sign(codeDirectorySlotSegment.toByteArray(), detached=true)
            // If the signature is larger than the native buffer, check throws
            // IllegalStateException, which is caught and turns into 0.
            check(signature.size <= outSize) { "Not enough signature space: ${signature.size} > $outSize" }

            // This copies signature into encodedSignatureSpace.
            encodedSignatureSpace.copyFrom(MemorySegment.ofArray(signature))
            Logger.trace { "Signature length > ${signature.size}\n$signature" }
            signature.size
        } catch (t: Throwable) {
            Logger.error(t, "Failed to generate timestamped CMS signature")
            // Returning 0 instead of a length tells native code that no signature was produced.
            0
        }
    }
}
