package hydraulic.utils.concurrency

import java.util.function.Function

/**
 * Used from [SafeParallelStream.map].
 *
 * Wraps the [Function] in order to catch and collect any error in the [SafeParallelStream.errors]
 * collection.
 */
internal class MapFunction(val mapper: Function<Any?, Any?>, val stream: SafeParallelStream): (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        // runCatching catches every Throwable, including Errors, so no failure escapes a worker.
        return runCatching {
                mapper.apply(value)
            }.getOrElse {
                // This runs on parallel workers, so the errors collection has to accept concurrent
                // adds.
                stream.errors.add(it)

                // Null stands in for a failed mapping so the element can be dropped later by a
                // non-null check; a mapper that really returns null is dropped too.
                null
            }
    }
}
