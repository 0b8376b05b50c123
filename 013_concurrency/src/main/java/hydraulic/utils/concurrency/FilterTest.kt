package hydraulic.utils.concurrency

import java.util.function.Predicate

/**
 * Used from [SafeParallelStream.filter].
 *
 * Wraps the [Predicate] in order to catch and collect any error in the [SafeParallelStream.errors]
 * collection.
 */
internal class FilterTest(val predicate: Predicate<Any?>, val stream: SafeParallelStream): (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean {
        return runCatching {
                predicate.test(value)
            }.getOrElse {
                stream.errors.add(it)

                // A failing element is dropped from the filtered result rather than passed on; its
                // error is kept in stream.errors.
                return false
            }
    }
}
