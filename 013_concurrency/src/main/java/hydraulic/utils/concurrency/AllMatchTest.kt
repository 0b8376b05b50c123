package hydraulic.utils.concurrency

import java.util.function.Predicate

/**
 * Used from [SafeParallelStream.allMatch].
 *
 * Wraps the [Predicate] in order to catch and collect any error in the [SafeParallelStream.errors]
 * collection.
 */
internal class AllMatchTest(val predicate: Predicate<Any?>, val stream: SafeParallelStream): (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean {
        return runCatching {
                predicate.test(value)
            }.getOrElse {
                stream.errors.add(it)

                // A failing element counts as a mismatch, so allMatch stops early with false; the
                // error stays in stream.errors for the caller.
                return false
            }
    }
}
