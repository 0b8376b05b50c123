/*
 * Builds a one-package APT repository from the .deb that debTask produces, placed at the site root
 * or under "debian" depending on the remote site check. build copies the .deb and writes a
 * Packages index from the control text stored on the file plus its name, size and SHA-256, then
 * writes an xz-compressed copy. generateReleaseFile hashes both index files into a Release file,
 * which is then clear-signed into InRelease. The steps must run in this order, since Release
 * hashes the finished index files and InRelease signs that exact Release text.
 */
package hydraulic.conveyor.tasks.linux

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.LinuxMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.linux.LinuxKeys
import hydraulic.conveyor.tasks.RemoteSiteCheckTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.shell.Shell
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.io.path.outputStream
import kotlin.io.path.relativeTo
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream

@LinuxMachineScope
class AptRepositoryTask(
	val build: ConveyorBuild,
	private val keys: LinuxKeys,
	appConfig: AppConfig,
	private val debTask: DebianPackageTask,
	private val remoteSiteCheck: RemoteSiteCheckTask
) : CachedTreeTask(build, 3) {
	private val siteDisplayName = appConfig.site.displayName

	/**
	 * Changing the package name, layout, site name or signing public key changes this key and
	 * forces a rebuild.
	 */
	override fun getCacheKey() = """
		For architectures: amd64
		Package: ${debTask.pathToGet.fileName}
		Layout: ${if (remoteSiteCheck.result.shouldUseFlatDebianLayout) "" else "non-"}flat
		Site display name: $siteDisplayName
		
		## Signing key
		
		""".trimIndent() +
			keys.signer.publicKeyText

	private val deb get() = debTask.result

	private val debFileName: Path get() = deb.fileName

	/**
	 * This is the path relative to the site root that goes in the Filename field; for example,
	 * app.deb becomes "debian/app.deb" in the non-flat layout.
	 */
	val pathToDeb: String
		get() = if (remoteSiteCheck.result.shouldUseFlatDebianLayout) {
			debFileName.toString()
		} else {
			"debian/$debFileName"
		}

	override fun build(shell: Shell) {
		val aptDirName = if (remoteSiteCheck.result.shouldUseFlatDebianLayout) "." else "debian"

		// Every later write is relative to this directory, so the indexes end up beside the copied
		// .deb.
		shell.cd(aptDirName)
		shell.cp(deb, shell.dir())
		// The control text must end with a newline, because the Filename field is appended
		// straight after it.
		val controlFileContents = shell.xattr(deb, "control") ?: error("DEB file didn't have the control xattr")

		val packageFile = buildString {
			append(controlFileContents)
			appendLine("Filename: $pathToDeb")
			appendLine("Size: ${Files.size(deb)}")
			appendLine("SHA256: ${shell.sha256(deb)}")
		}
		shell.write("Packages", packageFile)
		writeXZ(shell, "Packages", packageFile)

		val releaseFile = generateReleaseFile(shell)

		// This signs the same text that was written to Release.
		shell.write("InRelease", keys.signer.clearSign(releaseFile))
	}
	
	private fun writeXZ(shell: Shell, name: String, content: String) {
		// The use block closes the stream, which finishes the xz data.
		shell.div(shell.dir(), "$name.xz")
			.outputStream()
			.buffered()
			.let(::XZCompressorOutputStream)
			.use { output ->
				output.write(content.toByteArray(Charsets.UTF_8))
			}
	}

	private fun generateReleaseFile(shell: Shell): String {
		val indexFiles = listOf("Packages", "Packages.xz")

		// Each hash block ends with a newline so the next section header starts on its own line.
		val md5Hashes = indexFiles.map { hashIt(shell, it, "MD5") }.joinToLines(postfix = "\n")
		val sha1Hashes = indexFiles.map { hashIt(shell, it, "SHA-1") }.joinToLines(postfix = "\n")
		val sha256Hashes = indexFiles.map { hashIt(shell, it, "SHA-256") }.joinToLines(postfix = "\n")
		val sha512Hashes = indexFiles.map { hashIt(shell, it, "SHA-512") }.joinToLines(postfix = "\n")

		val generatedReleaseFile = buildString {
			appendLine(
				"""
				Architectures: amd64
				Components: main
				Date: ${Instant.now().atOffset(ZoneOffset.UTC).format(DateTimeFormatter.RFC_1123_DATE_TIME)}
				Description: Public archive for $siteDisplayName
				Origin: $siteDisplayName
				Suite: ${if (remoteSiteCheck.result.shouldUseFlatDebianLayout) "stable" else "debian"}
				""".trimIndent()
			)
			appendLine("MD5Sum:")
			append(md5Hashes)
			appendLine("SHA1:")
			append(sha1Hashes)
			appendLine("SHA256:")
			append(sha256Hashes)
			appendLine("SHA512:")
			append(sha512Hashes)
		}
		shell.write("Release", generatedReleaseFile)

		return generatedReleaseFile
	}

	private fun hashIt(shell: Shell, name: String, algorithm: String): String {
		val file = shell.div(shell.dir(), name)
		val hash = shell.hash(file, algorithm)
		// The size is right-aligned in 17 columns; for example, a size of 1234 becomes 13 spaces
		// followed by 1234.
		val fileSize = Files.size(file).toString().padStart(17)
		val relPath = file.relativeTo(shell.dir())
		// The leading space makes each entry a continuation line under its hash heading in
		// Release.
		return " $hash $fileSize $relPath"
	}
}
