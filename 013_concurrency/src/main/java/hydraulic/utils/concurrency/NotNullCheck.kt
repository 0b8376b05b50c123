/*
 * Predicate that is true only for non-null elements.
 */
package hydraulic.utils.concurrency

/**
 * Used from [SafeParallelStream.map].
 */
internal object NotNullCheck: (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean {
        return value != null
    }
}
