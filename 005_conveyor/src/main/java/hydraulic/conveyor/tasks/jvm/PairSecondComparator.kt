/*
 * Orders path/string pairs by their string alone and ignores the path.
 */
package hydraulic.conveyor.tasks.jvm

import java.nio.file.Path

internal class PairSecondComparator : Comparator<Pair<Path, String>> {
    override fun compare(a: Pair<Path, String>, b: Pair<Path, String>): Int = compareValues(a.second, b.second)
}
