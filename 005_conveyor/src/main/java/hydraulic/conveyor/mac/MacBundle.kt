package hydraulic.conveyor.mac

import hydraulic.utils.error.UserError
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.util.HexFormat
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.extension
import kotlin.io.path.invariantSeparatorsPathString
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.nameWithoutExtension
import kotlin.io.path.readLines
import kotlin.io.path.readText
import kotlin.io.path.relativeTo
import kotlin.io.path.writeText

/**
 * A macOS bundle at [directory]: an app, a framework or a plug-in. Its files are under
 * [contentRoot] (`Contents` of an app, the current version of a framework), described by its
 * Info.plist.
 */
class MacBundle private constructor(val directory: Path, val type: Type, val contentRoot: Path, private val infoPListFile: Path) {
    /**
     * A bundle's type comes only from its directory extension. The extension match is
     * case-sensitive.
     */
    enum class Type(vararg val extensions: String) {
        APP("app"), FRAMEWORK("framework"), PLUGIN("bundle", "plugin", "appex", "xpc", "qlgenerator", "mdimporter", "saver", "prefPane")
    }

    /** The text of the Info.plist, whose hashes the main executable's signature binds. */
    val infoPList: String = infoPListFile.readText()
    /**
     * The Info.plist must have a dict at its root.
     */
    private val info = parsePList(infoPListFile) as? Map<*, *> ?: throw UserError("$infoPListFile is not a dictionary.")
    val bundleID: String = info["CFBundleIdentifier"] as? String ?: throw UserError("$infoPListFile has no CFBundleIdentifier.")
    val displayName: String = (info["CFBundleDisplayName"] ?: info["CFBundleName"])?.toString() ?: directory.nameWithoutExtension
    /** The main executable named by CFBundleExecutable, which may be missing (e.g. a resource-only bundle). */
    val exe: Path = (info["CFBundleExecutable"]?.toString() ?: directory.nameWithoutExtension).let {
        // A framework keeps its executable at the content root; apps and plug-ins keep it under
        // MacOS.
        if (type == Type.FRAMEWORK) contentRoot.resolve(it) else contentRoot.resolve("MacOS").resolve(it)
    }

    /** The resource seal of the last [generateCodeResources]. */
    var codeResources: String? = null

    /** Bundles directly inside this one, and its Mach-O files other than [exe] that no nested bundle holds. */
    class ScanResults(val nestedBundles: List<MacBundle>, val machOFiles: List<Path>)

    /**
     * The tree is walked once, on first use. Files added later are not seen.
     */
    val scanResults: ScanResults by lazy {
        val nested = ArrayList<MacBundle>()
        val machO = ArrayList<Path>()
        Files.walkFileTree(contentRoot, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                // For a framework without Versions/Current, contentRoot is the bundle itself and
                // would match as its own nested bundle.
                if (dir == contentRoot) return FileVisitResult.CONTINUE
                val bundle = tryFrom(dir) ?: return FileVisitResult.CONTINUE
                nested.add(bundle)
                // A nested bundle's files belong to its own scan, so its subtree is skipped here.
                return FileVisitResult.SKIP_SUBTREE
            }

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                // Walk attributes describe links, not their targets, so symlinks are never listed
                // as Mach-O files.
                if (attrs.isRegularFile && file != exe && isMachOFile(file)) machO.add(file)
                return FileVisitResult.CONTINUE
            }
        })
        /**
         * Sorted so that signing order and output are stable between runs.
         */
        ScanResults(nested.sortedBy { it.directory }, machO.sorted())
    }

    /** Who signed a bundle (the certificate's common name) and its code directory hash (hex) per CPU id, e.g. "amd64". */
    data class BundleAttributes(val signedBy: String?, val cdHashes: Map<String, String>)

    /**
     * Named by ID and type, e.g. com.example.helper.framework.attrs. Bundles sharing both share
     * one file.
     */
    private fun attributesFile(attrsDir: Path) = attrsDir.resolve("$bundleID.${type.name.lowercase()}.attrs")

    /** Records [a] in [attrsDir], where [loadAttributes] finds them for a bundle of the same ID and type. */
    fun saveAttributes(attrsDir: Path, a: BundleAttributes) {
        val lines = listOfNotNull(a.signedBy?.let { "signed-by=$it" }) + a.cdHashes.toSortedMap().map { "cdhash.${it.key}=${it.value}" }
        attributesFile(attrsDir).writeText(lines.joinToString("\n", postfix = "\n"))
    }

    /** What [saveAttributes] recorded, or no signer and no hashes if the bundle was never signed. */
    fun loadAttributes(attrsDir: Path): BundleAttributes {
        val file = attributesFile(attrsDir)
        if (!file.exists()) return BundleAttributes(null, emptyMap())
        // Splits at the first '=', so a value may contain '='. Lines without '=' are ignored.
        val entries = file.readLines().filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
        return BundleAttributes(entries["signed-by"], entries.filterKeys { it.startsWith("cdhash.") }.mapKeys { it.key.removePrefix("cdhash.") })
    }

    /**
     * Writes the resource seal `_CodeSignature/CodeResources` and returns it: the SHA-1 and
     * SHA-256 hashes of every file, symlink targets, and for each nested bundle its code directory
     * hash (from [attrsDir]) and designated requirement. The main executable, Info.plist, PkgInfo
     * and a stapled ticket are not sealed. With [selfSignedCertSHA1Hex] nested code must be signed by
     * that certificate, otherwise by the team of the Apple certificate that signed it.
     */
    fun generateCodeResources(selfSignedCertSHA1Hex: String?, attrsDir: Path): String {
        // files is the older table and holds only Resources/ files with SHA-1, matching RULES.
        // files2 holds everything.
        val files = sortedMapOf<String, Any>()
        val files2 = sortedMapOf<String, Any>()
        val nested = scanResults.nestedBundles.associateBy { it.directory }
        val omitted = setOf(exe, infoPListFile, contentRoot.resolve("PkgInfo"), contentRoot.resolve("CodeResources"))
        Files.walkFileTree(contentRoot, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                val key = dir.relativeTo(contentRoot).invariantSeparatorsPathString
                // The seal's own directory is never sealed, since it is being written.
                if (key == "_CodeSignature") return FileVisitResult.SKIP_SUBTREE
                val bundle = nested[dir] ?: return FileVisitResult.CONTINUE
                val attributes = bundle.loadAttributes(attrsDir)
                // The amd64 hash is preferred, else any other. A nested bundle must have been
                // signed, and its attributes saved, before its parent.
                val cdHash = attributes.cdHashes["amd64"] ?: attributes.cdHashes.values.firstOrNull()
                    ?: throw IllegalStateException("Nested bundle $dir was not signed before its parent.")
                // The hex hash is parsed to bytes so that it renders as <data>.
                files2[key] = mapOf("cdhash" to HexFormat.of().parseHex(cdHash), "requirement" to designatedRequirement(bundle.bundleID, selfSignedCertSHA1Hex, attributes.signedBy))
                return FileVisitResult.SKIP_SUBTREE
            }

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                val key = file.relativeTo(contentRoot).invariantSeparatorsPathString
                if (file in omitted) return FileVisitResult.CONTINUE
                // Checked before isRegularFile: attrs describe the link itself, so a link records
                // its target rather than a hash.
                if (file.isSymbolicLink()) {
                    files2[key] = mapOf("symlink" to Files.readSymbolicLink(file).invariantSeparatorsPathString)
                } else if (attrs.isRegularFile) {
                    val (sha1, sha256) = file.digests("SHA-1", "SHA-256")
                    files2[key] = mapOf("hash" to sha1, "hash2" to sha256)
                    if (key.startsWith("Resources/")) files[key] = sha1
                }
                return FileVisitResult.CONTINUE
            }
        })
        // Tab indentation, unlike the space indent of config plists.
        val seal = renderPList(mapOf("files" to files, "files2" to files2, "rules" to RULES, "rules2" to RULES2), "\t")
        contentRoot.resolve("_CodeSignature").createDirectories().resolve("CodeResources").writeText(seal)
        return seal
    }

    override fun toString() = "${type.name.lowercase()} bundle $displayName ($bundleID) at $directory"

    companion object {
        private val RULES = mapOf("^Resources/" to true, "^version.plist$" to true)
        private val RULES2 = mapOf(
            "^.*" to true,
            "^(Frameworks|SharedFrameworks|PlugIns|Plug-ins|XPCServices|Helpers|MacOS|Library/(Automator|Spotlight|LoginItems))/" to mapOf("nested" to true, "weight" to 10.0),
            "^Info\\.plist$" to mapOf("omit" to true, "weight" to 20.0),
            "^PkgInfo$" to mapOf("omit" to true, "weight" to 20.0),
            "^(.*/)?\\.DS_Store$" to mapOf("omit" to true, "weight" to 2000.0),
        )

        /** The bundle at [path], which must have a bundle extension and an Info.plist. */
        fun from(path: Path): MacBundle = tryFrom(path) ?: throw UserError("$path is not a macOS bundle with an Info.plist.")

        private fun tryFrom(path: Path): MacBundle? {
            val type = Type.values().firstOrNull { path.extension in it.extensions } ?: return null
            val contentRoot = if (type == Type.FRAMEWORK) {
                val current = path.resolve("Versions/Current")
                // The link target is resolved against Versions, e.g. "A" gives Versions/A. Without
                // the link the bundle root holds the content.
                if (current.isSymbolicLink()) path.resolve("Versions").resolve(Files.readSymbolicLink(current)) else path
            } else path.resolve("Contents")
            val infoPList = listOf(contentRoot.resolve("Info.plist"), contentRoot.resolve("Resources/Info.plist")).firstOrNull { it.exists() } ?: return null
            return MacBundle(path, type, contentRoot, infoPList)
        }

        /** Whether [path] is a regular file starting with a Mach-O or universal (fat) binary header. */
        fun isMachOFile(path: Path): Boolean {
            // Symlinks never count, and fewer than 8 bytes cannot hold the header read below.
            if (!Files.isRegularFile(path, NOFOLLOW_LINKS) || Files.size(path) < 8) return false
            // An unreadable file is treated as not Mach-O rather than failing the scan.
            val header = ByteBuffer.wrap(try { Files.newInputStream(path).use { it.readNBytes(8) } } catch (e: IOException) { return false })
            // ByteBuffer reads big-endian, so each 32- and 64-bit magic is listed in both byte
            // orders.
            return when (header.getInt(0)) {
                0xfeedface.toInt(), 0xfeedfacf.toInt(), 0xcefaedfe.toInt(), 0xcffaedfe.toInt() -> true
                // Java class files share the fat magic; their next word (the version) is far above any arch count.
                0xcafebabe.toInt() -> header.getInt(4) in 1..20
                else -> false
            }
        }

        /**
         * The team is taken from the signer's common name, e.g. "Developer ID Application: X
         * (ABCDE12345)" gives ABCDE12345.
         */
        private fun designatedRequirement(id: String, selfSignedCertSHA1Hex: String?, signedBy: String?): String =
            if (selfSignedCertSHA1Hex != null) "identifier \"$id\" and certificate root = H\"$selfSignedCertSHA1Hex\""
            else "identifier \"$id\" and anchor apple generic and certificate 1[field.1.2.840.113635.100.6.2.6] /* exists */ and " +
                "certificate leaf[field.1.2.840.113635.100.6.1.13] /* exists */ and certificate leaf[subject.OU] = \"${signedBy?.substringAfterLast('(')?.removeSuffix(")")}\""
    }
}
