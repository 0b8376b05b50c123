package hydraulic.conveyor.linux

import java.nio.file.Path
import java.util.zip.GZIPInputStream
import kotlin.io.path.inputStream

/**
 * Lookups in a distribution's Contents index ([contentsGz], gzipped or plain), whose lines name a
 * file and the packages holding it, e.g. `usr/lib/x86_64-linux-gnu/libX11.so.6   libs/libx11-6`.
 * Only shared libraries in the library folders are kept, read on first use.
 */
class DebianIndexAccess(private val contentsGz: Path) {
    /**
     * The index is read on the first lookup only; later lookups use the map.
     */
    private val libraryPackages: Map<String, String> by lazy {
        val result = HashMap<String, String>()
        val input = contentsGz.inputStream().buffered().let { stream ->
            // Gzipped files start with 1f 8b.
            stream.mark(2)
            val gzipped = stream.read() == 0x1f && stream.read() == 0x8b
            stream.reset()
            if (gzipped) GZIPInputStream(stream) else stream
        }
        input.bufferedReader().useLines { lines ->
            for (line in lines) {
                // Splits at the last whitespace, because a file path may hold spaces but the
                // package column holds none.
                val split = line.trimEnd().lastIndexOfAny(charArrayOf(' ', '\t'))
                if (split < 0) continue
                val file = line.substring(0, split).trim()
                val name = file.substringAfterLast('/')
                // Keeps names containing ".so" in folders like lib, usr/lib64 or
                // usr/lib/x86_64-linux-gnu; usr/lib/foo/libbar.so is skipped. For a name in
                // several folders, the first line read wins.
                if (".so" !in name || !libraryFolder.matches(file.substringBeforeLast('/', ""))) continue
                // "libs/libx11-6,oldlibs/libx11-dev" holds the file in libx11-6 first.
                result.putIfAbsent(name, line.substring(split + 1).substringBefore(',').substringAfterLast('/'))
            }
        }
        result
    }

    /** The package holding the shared library [soname] (e.g. "libX11.so.6"), or null if none does. */
    fun packageForLibrary(soname: String): String? = libraryPackages[soname]

    private companion object {
        val libraryFolder = Regex("(usr/)?lib(32|64)?(/[a-z0-9_]+-linux-gnu[a-z0-9_]*)?")
    }
}
