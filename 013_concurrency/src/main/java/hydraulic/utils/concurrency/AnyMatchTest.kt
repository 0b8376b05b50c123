package hydraulic.utils.concurrency

import java.util.function.Predicate

/**
 * Used from [SafeParallelStream.anyMatch].
 *
 * Wraps the [Predicate] in order to catch and collect any error in the [SafeParallelStream.errors]
 * collection.
 */
internal class AnyMatchTest(val predicate: Predicate<Any?>, val stream: SafeParallelStream) : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean {
        return runCatching {
                predicate.test(value)
            }.getOrElse {
                stream.errors.add(it)

                // A failing element counts as a match, ending anyMatch early; callers must check
                // stream.errors to tell it from a real match.
                return true
            }
    }
}
