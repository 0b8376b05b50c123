package hydraulic.utils.concurrency

import java.util.Comparator

/**
 * Used from [SafeParallelStream.max].
 *
 * Wraps the [Comparator] in order to catch and collect any error in the [SafeParallelStream.errors]
 * collection.
 */
internal class MaxComparison(val comparator: Comparator<Any?>, val stream: SafeParallelStream): (Any?, Any?) -> Int {
    override fun invoke(lhs: Any?, rhs: Any?): Int {
        return runCatching {
                comparator.compare(lhs, rhs)
            }.getOrElse {
                stream.errors.add(it)

                // A failed comparison is treated as equal, so max may pick either element; the
                // error is kept in stream.errors.
                0
            }
    }
}
