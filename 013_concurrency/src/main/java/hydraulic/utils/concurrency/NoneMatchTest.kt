package hydraulic.utils.concurrency

import java.util.function.Predicate

/**
 * Used from [SafeParallelStream.noneMatch].
 *
 * Wraps the [Predicate] in order to catch and collect any error in the [SafeParallelStream.errors]
 * collection.
 */
internal class NoneMatchTest(val predicate: Predicate<Any?>, val stream: SafeParallelStream) : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean {
        return runCatching {
                predicate.test(value)
            }.getOrElse {
                stream.errors.add(it)

                // A failing element counts as a match, so noneMatch stops early with false;
                // callers must check stream.errors.
                return true
            }
    }
}
