package hydraulic.conveyor.config.models

import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.math.abs

/** A square icon image of [size] pixels at [path]. */
class Icon(val path: Path, val size: Int) {
    override fun toString() = "${path.name} (${size}x$size)"

    companion object {
        /**
         * Matches digits right before a final .png, in any case. For example, icon-256.PNG gives
         * 256. Digits beyond Int range make toInt throw.
         */
        private val SIZED_PNG = Regex("""-(\d+)\.png$""", RegexOption.IGNORE_CASE)

        /**
         * The icons in [dir], smallest first: the PNGs named `<prefix>-<size>.png` as the icon
         * renderers write them (`icon-256.png`, `icon-rounded-256.png`). Other files are ignored.
         */
        fun loadFrom(dir: Path): List<Icon> = dir.listDirectoryEntries()
            .mapNotNull { path -> SIZED_PNG.find(path.name)?.let { Icon(path, it.groupValues[1].toInt()) } }
            .sortedWith(compareBy({ it.size }, { it.path.name }))
    }
}

/** The icon whose size is nearest [size]; of two equally near, the smaller one. */
fun List<Icon>.findNearestSize(size: Int): Icon = minWith(compareBy({ abs(it.size - size) }, { it.size }))
