package hydraulic.factory.config

import hydraulic.utils.error.UserError
import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.PathMatcher

/**
 * Remap rules applied to the `/`-separated relative paths of the files an input brings in. The first
 * rule that matches a path (or one of its parent directories) decides: `-pattern` drops the file,
 * `pattern -> destination` moves it, and a path no rule matches keeps its place. So a final `-**`
 * drops only what the earlier rules left alone.
 *
 * Patterns are globs (`*` within a name, `**` across directories). A rename keeps the part of the
 * path below the pattern's leading literal directories: with the pattern `Electron.app/Contents`
 * followed by `/` and `**`, and the destination `Contents`, `Electron.app/Contents/MacOS/x` moves to
 * `Contents/MacOS/x`; `*.dll -> libs` moves `a.dll` to `libs/a.dll`. A literal pattern is renamed as a whole (`electron -> app` renames the file or
 * directory `electron`); a destination ending in `/` is a directory to put it in.
 */
internal class Remap(rules: List<String>) {
    private class Rule(val pattern: String, val destination: String?) {
        val segments = pattern.split('/')
        val literalSegments = segments.takeWhile { segment -> segment.none { it in GLOB_CHARS } }.size
        val isLiteral = literalSegments == segments.size
        val matcher: PathMatcher = FileSystems.getDefault().getPathMatcher("glob:$pattern")

        /** How many leading segments of [path] the pattern matches, or null if it matches none of its prefixes. */
        fun matchLength(path: List<String>): Int? =
            (1..path.size).firstOrNull { matcher.matches(Path.of(path.subList(0, it).joinToString("/"))) }
    }

    /**
     * Rules are parsed when the Remap is made, so a malformed rule fails before any file is
     * mapped.
     */
    private val rules = rules.map { text ->
        val rule = text.trim()
        when {
            // The `-` check comes first, so `-a -> b` drops the pattern `a -> b`.
            rule.startsWith("-") -> Rule(rule.removePrefix("-").trim(), null)
            " -> " in rule -> Rule(rule.substringBefore(" -> ").trim(), rule.substringAfter(" -> ").trim())
            else -> throw UserError("Can't read the remap rule '$text': expected '-pattern' or 'pattern -> destination'.")
        }
    }

    /** Where the file at [relativePath] goes, or null if it is dropped. */
    fun apply(relativePath: String): String? {
        val path = relativePath.split('/')
        for (rule in rules) {
            val length = rule.matchLength(path) ?: continue
            val destination = rule.destination ?: return null
            val matched = path.subList(0, length)
            val head = when {
                // The destination replaces the literal leading segments, and the matched segments
                // after them are kept. For `*.dll -> libs` on `a.dll`, nothing is literal, so the
                // head is [libs, a.dll].
                !rule.isLiteral -> listOf(destination.trimEnd('/')) + matched.drop(rule.literalSegments)
                // A literal pattern's last segment is the renamed name itself, so `electron ->
                // app/` gives `app/electron`.
                destination.endsWith("/") -> listOf(destination.trimEnd('/'), matched.last())
                else -> listOf(destination)
            }
            // Empty segments are dropped, so a destination of `/` moves the match to the root.
            return (head + path.drop(length)).filter { it.isNotEmpty() }.joinToString("/")
        }
        return relativePath
    }

    companion object {
        /**
         * InputDefinition.isGlob uses the same characters, so a path counts as a glob exactly when
         * a rule would.
         */
        const val GLOB_CHARS = "*?[{"
    }
}
