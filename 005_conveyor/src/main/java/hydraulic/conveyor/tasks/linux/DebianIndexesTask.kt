package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.CPUArchitecture
import hydraulic.conveyor.linux.DebianIndexAccess
import hydraulic.factory.builds.Build
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.kotlin.utils.singleEntry
import hydraulic.shell.Shell
import java.net.URI
import java.nio.file.Path

/**
 * Downloads the Contents index of a Debian or Ubuntu distribution from
 * the base archive or one of its mirrors.
 */
class DebianIndexesTask(
	build: Build,
	private val distribution: Distribution
) : CachedBuildTask<DebianIndexAccess>(build, 1) {
	companion object {
		/**
		 * The Ubuntu archive, or the one the system property `hydraulic.conveyor.debian-archive` names
		 * (an http: or file: URL ending in "/", for a local stand-in holding dists/<dist>/Contents-<arch>.gz).
		 */
		val UBUNTU_ARCHIVE: URI
			get() = URI.create(System.getProperty("hydraulic.conveyor.debian-archive") ?: "http://archive.ubuntu.com/ubuntu/")
		val DEBIAN_ARCHIVE: URI = URI.create("http://ftp.debian.org/debian/")
	}

	override val downloadsFromNetwork: Boolean
		get() = true

	override fun getCacheKey() = """
		## Debian index
		
		$distribution
	""".trimIndent()

	data class Distribution(
		val baseURL: URI,
		val mirrors: List<URI> = emptyList(),
		val dist: String,
		val arch: CPUArchitecture
	) {
		// The base archive comes first, followed by each mirror, each resolved to
		// dists/<dist>/Contents-<arch>.gz; base URLs need a trailing slash for resolve to append.
		val urls: List<URI> =
			(listOf(baseURL) + mirrors).map { baseURL -> baseURL.resolve("dists/$dist/Contents-${arch.identifier}.gz") }
	}

	override fun build(shell: Shell) {
		// A random source spreads the load across the archive and its mirrors; only one download
		// is tried.
		val url = distribution.urls.random()
		if (url.scheme == "file") shell.cp(Path.of(url), shell.dir()) else shell.wget(url)
	}

	/**
	 * The cache entry must hold exactly one file, the downloaded index.
	 */
	override fun loadFrom(cacheEntry: Path): DebianIndexAccess = DebianIndexAccess(cacheEntry.singleEntry)
}
