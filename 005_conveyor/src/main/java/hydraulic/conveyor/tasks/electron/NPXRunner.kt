package hydraulic.conveyor.tasks.electron

import hydraulic.diskcache.DiskCache
import hydraulic.kotlin.utils.verifyIsExistingDirectory
import hydraulic.kotlin.utils.text.splitQuoted
import hydraulic.shell.Shell

import java.nio.file.Path

import kotlin.io.path.exists

/**
 * Directory is made absolute before use, so the quoted prefix paths built below do not depend on
 * the working directory.
 */
class NPXRunner(dir: Path, private val installIfMissing: Boolean = true) {
    private val directory: Path = dir.toAbsolutePath()

    init {
        directory.verifyIsExistingDirectory()
        // Without package.json, npm would not treat this as a project, so one is created with npm
        // init unless installation is disabled.
        if (!directory.resolve("package.json").exists()) {
            if (!installIfMissing) {
                throw IllegalArgumentException("No 'package.json' found at $directory")
            }

            Shell.at(directory).use {
                it("npm init -y --silent  >log:info")
            }
        }
    }

    private fun Shell.ensureInstalled(pkg: String) {
        val name = pkg.substringBeforeLast("@").takeIf { it.isNotBlank() } ?: pkg

        if (div(directory, "node_modules/$name/package.json").exists()) {
            return
        }

        if (installIfMissing) {
            invoke("npm --silent --prefix '$directory' i $pkg >log:info")
            return
        }

        throw IllegalArgumentException("Package '$name' not installed at $directory")
    }

    /**
     * Skips leading tokens containing "=", such as FOO=1 assignments. If every token has one,
     * first throws NoSuchElementException.
     */
    private fun packageName(cmd: String) = splitQuoted(cmd)
        .map { it.first }
        .first { !it.contains("=") }

    fun Shell.npx(cmd: String): String {
        val packageName = packageName(cmd)
        ensureInstalled(packageName)
        // "@scope/pkg" becomes "pkg".
        val shortPackageName = packageName.substringAfterLast("/")
        return cmd.replaceFirst(packageName, "npx --silent --prefix '$directory' $shortPackageName") + " >log:info"
    }

    companion object {
        fun with(cache: DiskCache, packages: Array<String>, block: NPXRunner.() -> Unit) {
            // The key depends on package order, so the same packages in another order get a
            // separate cache entry.
            val key = "NPXRunner with ${packages.joinToString(", ")}"
            cache.get(key) { path ->
                Shell.at(path).use {
                    it("npm init --silent -y  >log:info")
                    packages.forEach { pkg ->
                        it("npm --silent i $pkg  >log:info")
                    }
                }
            }.use {
                // Installation is disabled here, so any package not in the list fails in
                // ensureInstalled.
                NPXRunner(it.directory, false).block()
            }
        }
    }
}
