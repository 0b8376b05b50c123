package hydraulic.conveyor.win

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import hydraulic.conveyor.app.xmlEscape
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Base64
import java.util.zip.CRC32
import java.util.zip.Deflater
import kotlin.io.path.invariantSeparatorsPathString
import kotlin.io.path.isRegularFile
import kotlin.io.path.outputStream
import kotlin.io.path.relativeTo
import kotlin.streams.toList

/**
 * Writes an MSIX package: the files under [root] and [additionalFilesForRoot], the manifest, the
 * block map (a SHA-256 of every 64 KiB block, each block compressed on its own) and the content
 * types (by extension, from the MIME map). With a signer set the package is then signed.
 */
class MSIXBuilder(private val root: Path) {
    /** A file put into the package as [name] (a `/`-separated path from the package root). */
    class FileEntry(val path: Path, val name: String = path.fileName.toString())

    /**
     * Must be set before build, which fails otherwise.
     */
    private var manifest: String? = null
    private var signer: WindowsSigner? = null
    private var mimeMap: Config = ConfigFactory.empty()

    /**
     * Names here must not clash, ignoring case, with files under root or with AppxManifest.xml.
     */
    val additionalFilesForRoot = ArrayList<FileEntry>()

    /** Sets the AppxManifest.xml text. */
    fun setManifest(manifest: String) { this.manifest = manifest }

    /** Sets the signer the package is signed with once written. */
    fun setSigner(signer: WindowsSigner) { this.signer = signer }

    /** Sets the content type of each file extension, e.g. `exe = "application/x-msdownload"`; others are `application/octet-stream`. */
    fun setMimeMap(mimeMap: Config) { this.mimeMap = mimeMap }

    /** Writes the package to [output] (replacing it) and signs it if a signer was set. */
    fun build(output: Path) {
        val manifest = checkNotNull(manifest) { "No manifest was set." }.toByteArray()
        // Only regular files go in, named by their path from root with `/` separators.
        val files = Files.walk(root).use { s -> s.filter { it.isRegularFile() }.toList() }
            .map { FileEntry(it, it.relativeTo(root).invariantSeparatorsPathString) } + additionalFilesForRoot
        val names = files.map { it.name.lowercase() } + "appxmanifest.xml"
        // Names are compared in lower case, and AppxManifest.xml is reserved. A root file
        // "appxmanifest.XML" or "A.txt" beside "a.txt" fails.
        require(names.size == names.toSet().size) { "The package has two files of the same name: ${names.groupBy { it }.filter { it.value.size > 1 }.keys}" }
        output.outputStream().buffered().use { out ->
            val zip = ZipWriter(out)
            val blockMap = StringBuilder("""<?xml version="1.0" encoding="UTF-8"?>""" + "\n" +
                    """<BlockMap xmlns="http://schemas.microsoft.com/appx/2010/blockmap" HashMethod="http://www.w3.org/2001/04/xmlenc#sha256">""" + "\n")
            // Sorted by name so the same files always give the same package.
            for (file in files.sortedBy { it.name } ) blockMap.append(zip.addBlocked(file.name, Files.readAllBytes(file.path)))
            blockMap.append(zip.addBlocked("AppxManifest.xml", manifest)).append("</BlockMap>\n")
            // The block map and content types are not listed in the block map, so they are added
            // whole.
            zip.add("AppxBlockMap.xml", blockMap.toString().toByteArray())
            zip.add("[Content_Types].xml", contentTypes(files.map { it.name }).toByteArray())
            zip.finish()
        }
        // Signing reads the finished file, so it runs after the zip stream is closed.
        signer?.sign(output)
    }

    /** Types by extension; a file without one gets its own entry. */
    private fun contentTypes(names: List<String>) = buildString {
        // Keys are lowercased, as extensions are, so a mapping matches any case.
        val types = mimeMap.entrySet().associate { it.key.lowercase() to it.value.unwrapped().toString() }
        // A name counts as plain when its last segment has no dot. "bin/tool" and "a.b/tool" are
        // plain.
        val (plain, withExtension) = names.partition { '.' !in it.substringAfterLast('/') }
        appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
        appendLine("""<Types xmlns="http://schemas.openxmlformats.org/package/2006/content-types">""")
        // xml always gets a Default, since the block map is XML. The sorted set lists each
        // extension once.
        for (extension in (withExtension.map { it.substringAfterLast('.').lowercase() } + "xml").toSortedSet())
            appendLine("""  <Default Extension="${extension.xmlEscape()}" ContentType="${(types[extension] ?: if (extension == "xml") "application/xml" else "application/octet-stream").xmlEscape()}"/>""")
        // Part names are encoded as the zip names are, so each override matches its entry.
        for (name in plain) appendLine("""  <Override PartName="/${ZipWriter.encodeName(name).xmlEscape()}" ContentType="application/octet-stream"/>""")
        appendLine("""  <Override PartName="/AppxManifest.xml" ContentType="application/vnd.ms-appx.manifest+xml"/>""")
        appendLine("""  <Override PartName="/AppxBlockMap.xml" ContentType="application/vnd.ms-appx.blockmap+xml"/>""")
        // Listed only when a signature will be added.
        if (signer?.willSign == true) appendLine("""  <Override PartName="/AppxSignature.p7x" ContentType="application/vnd.ms-appx.signature"/>""")
        append("</Types>\n")
    }

    /** A zip writer with Zip64 end records, as MSIX packages have; each entry must stay under 4 GiB. */
    private class ZipWriter(private val out: OutputStream) {
        private val central = java.io.ByteArrayOutputStream()
        /**
         * Bytes written so far, which is also the offset of the next local header.
         */
        private var offset = 0L
        private var count = 0

        /** Adds a file compressed block by block, returning its block map entry. */
        fun addBlocked(name: String, data: ByteArray): String {
            val zipName = encodeName(name)
            // Raw deflate (no zlib header), as zip entries hold.
            val deflater = Deflater(Deflater.DEFAULT_COMPRESSION, true)
            val compressed = java.io.ByteArrayOutputStream()
            // Room for a full block's output plus overhead, so a flush usually takes one call.
            val buffer = ByteArray(BLOCK + 1024)
            val blocks = StringBuilder()
            val digest = MessageDigest.getInstance("SHA-256")
            for (start in data.indices step BLOCK) {
                val end = minOf(start + BLOCK, data.size)
                deflater.setInput(data, start, end - start)
                val before = compressed.size()
                // The last block ends the stream. Earlier ones are FULL_FLUSHed, which resets the
                // compressor so each block's bytes decompress on their own.
                if (end == data.size) {
                    deflater.finish()
                    while (!deflater.finished()) compressed.write(buffer, 0, deflater.deflate(buffer))
                } else {
                    do {
                        val n = deflater.deflate(buffer, 0, buffer.size, Deflater.FULL_FLUSH)
                        compressed.write(buffer, 0, n)
                    } while (n == buffer.size)
                }
                digest.update(data, start, end - start)
                // digest() resets the digest, so each hash covers one block only. A 150000-byte
                // file has blocks of 65536, 65536 and 18928 bytes.
                blocks.append("""    <Block Hash="${Base64.getEncoder().encodeToString(digest.digest())}" Size="${compressed.size() - before}"/>""").append('\n')
            }
            deflater.end()
            val stored = data.isEmpty()
            // An empty file is stored (method 0) and its block map entry has no Block elements.
            add(zipName, data, if (stored) data else compressed.toByteArray(), if (stored) 0 else 8)
            // LfhSize is the 30-byte local header plus the name. This matches add, which writes no
            // extra field.
            val header = """  <File Name="${name.replace('/', '\\').xmlEscape()}" Size="${data.size}" LfhSize="${30 + zipName.toByteArray().size}""""
            return if (stored) "$header/>\n" else "$header>\n$blocks  </File>\n"
        }

        /** Adds a file compressed as a whole. */
        fun add(name: String, data: ByteArray) {
            val deflater = Deflater(Deflater.DEFAULT_COMPRESSION, true)
            deflater.setInput(data)
            deflater.finish()
            val compressed = java.io.ByteArrayOutputStream()
            val buffer = ByteArray(65536)
            while (!deflater.finished()) compressed.write(buffer, 0, deflater.deflate(buffer))
            deflater.end()
            add(encodeName(name), data, compressed.toByteArray(), 8)
        }

        private fun add(zipName: String, data: ByteArray, content: ByteArray, method: Int) {
            // Sizes and offsets go into 32-bit header fields, so the total must stay below
            // 0xFFFFFFFF.
            require(offset + content.size < 0xFFFFFFFFL) { "The package is too large." }
            // The CRC covers the uncompressed data.
            val crc = CRC32().apply { update(data) }.value.toInt()
            val nameBytes = zipName.toByteArray()
            fun header(signature: Int, central: Boolean) = ByteBuffer.allocate(if (central) 46 else 30).order(ByteOrder.LITTLE_ENDIAN).apply {
                putInt(signature)
                if (central) putShort(45)
                // Version 45 (Zip64), flags 0, the method, then fixed time and date values so the
                // same input gives the same bytes.
                putShort(45).putShort(0).putShort(method.toShort()).putShort(0).putShort(0x21)
                putInt(crc).putInt(content.size).putInt(data.size).putShort(nameBytes.size.toShort()).putShort(0)
                // The central entry records the offset before it is advanced, that is, where this
                // local header starts.
                if (central) putShort(0).putShort(0).putShort(0).putInt(0).putInt(offset.toInt())
            }.array()
            this.central.write(header(0x02014b50, true))
            this.central.write(nameBytes)
            out.write(header(0x04034b50, false))
            out.write(nameBytes)
            out.write(content)
            // 30 is the local header's size.
            offset += 30 + nameBytes.size + content.size
            count++
        }

        /** Writes the central directory and the Zip64 and classic end records. */
        fun finish() {
            val size = central.size().toLong()
            central.writeTo(out)
            val end = ByteBuffer.allocate(56 + 20 + 22).order(ByteOrder.LITTLE_ENDIAN)
            // The Zip64 end record is 56 bytes, and 44 is its size after the signature and size
            // fields.
            end.putInt(0x06064b50).putLong(44).putShort(45).putShort(45).putInt(0).putInt(0)
                .putLong(count.toLong()).putLong(count.toLong()).putLong(size).putLong(offset)
            // The locator points at the Zip64 record, which starts right after the central
            // directory, and gives 1 disk.
            end.putInt(0x07064b50).putInt(0).putLong(offset + size).putInt(1)
            // The classic record repeats count, size and offset in 16- and 32-bit fields.
            end.putInt(0x06054b50).putShort(0).putShort(0).putShort(count.toShort()).putShort(count.toShort())
                .putInt(size.toInt()).putInt(offset.toInt()).putShort(0)
            out.write(end.array())
        }

        companion object {
            private const val BLOCK = 65536

            /** Zip names of package files are percent-encoded, except for the characters URIs allow in paths. */
            fun encodeName(name: String) = name.toByteArray().joinToString("") { b ->
                val c = (b.toInt() and 0xFF).toChar()
                // Works on UTF-8 bytes, so a non-ASCII character becomes several %XX. "a b.txt"
                // becomes "a%20b.txt".
                if (c.isLetterOrDigit() && c.code < 128 || c in "-._~!$&'()+,;=@/[]") c.toString() else "%%%02X".format(b.toInt() and 0xFF)
            }
        }
    }
}
