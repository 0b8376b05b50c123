package hydraulic.conveyor.mac

import dev.hydraulic.types.machines.CPUArchitecture
import hydraulic.conveyor.app.xmlEscape
import hydraulic.conveyor.config.models.EdDSASigningKey
import hydraulic.conveyor.config.views.DownloadSiteInfo
import hydraulic.progress.ProgressReport
import hydraulic.types.progress.Progress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.security.Signature
import java.util.Base64
import kotlin.io.path.inputStream

/**
 * A Sparkle appcast (RSS) for the Macs with [cpu]: one item per version, whose zip and binary
 * deltas are each signed with the Ed25519 [key] the app's Info.plist holds the public half of.
 */
class AppCastRenderer(private val site: DownloadSiteInfo, private val appDisplayName: String, private val fsname: String, private val cpu: CPUArchitecture, private val key: EdDSASigningKey) {
    /** A binary delta in [file], published at [url], that turns version [fromVersion] into the item's version. */
    data class Delta(val url: URI, val fromVersion: String, val file: Path)

    /**
     * Items appear in the appcast in the order their versions are added.
     */
    private val items = StringBuilder()

    /** Adds [version], whose [zip] is published in the site's packages directory. */
    fun addVersion(version: String, zip: Path, progress: Progress.Consumer?) =
        addVersion(version, zip, site.packagesDirectoryURL(zip.fileName.toString()), emptyList(), progress)

    /** Adds [version], whose [zip] is published at [zipURL], with [deltas] from earlier versions. */
    fun addVersion(version: String, zip: Path, zipURL: URI, deltas: List<Delta>, progress: Progress.Consumer?) {
        /**
         * Drops one trailing ".0" only: "1.2.0" gives "1.2" and "1.0.0" gives "1.0".
         */
        val shortVersion = version.removeSuffix(".0")
        /**
         * trimMargin strips up to each '|', so items come out indented eight spaces inside the
         * channel.
         */
        items.append("""
            |        <item>
            |            <title>Version ${shortVersion.xmlEscape()}</title>
            |            <sparkle:version>${version.xmlEscape()}</sparkle:version>
            |            <sparkle:shortVersionString>${shortVersion.xmlEscape()}</sparkle:shortVersionString>
            |            ${enclosure(zipURL, zip, "", progress)}
            |""".trimMargin())
        /**
         * The deltas element is written only when there are deltas.
         */
        if (deltas.isNotEmpty()) {
            items.append("            <sparkle:deltas>\n")
            for (delta in deltas)
                items.append("                ").append(enclosure(delta.url, delta.file, " sparkle:deltaFrom=\"${delta.fromVersion.xmlEscape()}\"", progress)).append('\n')
            items.append("            </sparkle:deltas>\n")
        }
        items.append("        </item>\n")
    }

    private fun enclosure(url: URI, file: Path, extra: String, progress: Progress.Consumer?): String {
        progress?.accept(ProgressReport("Signing ${file.fileName} for Sparkle"))
        // Signs the exact bytes that are published; sparkle:edSignature takes the signature in
        // base64.
        val signature = Signature.getInstance("Ed25519").run {
            initSign(key.keyPair.private)
            file.inputStream().use { s ->
                val buffer = ByteArray(1 shl 16)
                while (true) { val n = s.read(buffer); if (n < 0) break; update(buffer, 0, n) }
            }
            Base64.getEncoder().encodeToString(sign())
        }
        // length is the file's size in bytes. The URL is made ASCII, percent-encoding other
        // characters, and then XML-escaped.
        return "<enclosure url=\"${url.toASCIIString().xmlEscape()}\"$extra length=\"${Files.size(file)}\" type=\"application/octet-stream\" sparkle:edSignature=\"$signature\"/>"
    }

    /**
     * Includes the items added so far, so it can be called more than once.
     */
    fun render(): String = """
        |<?xml version="1.0" encoding="utf-8"?>
        |<rss version="2.0" xmlns:sparkle="http://www.andymatuschak.org/xml-namespaces/sparkle">
        |    <channel>
        |        <title>${appDisplayName.xmlEscape()}</title>
        |        <link>${site.baseURL.toASCIIString().xmlEscape()}</link>
        |        <description>Updates of ${fsname.xmlEscape()} for macOS on $cpu</description>
        |""".trimMargin() + items + "    </channel>\n</rss>\n"
}
