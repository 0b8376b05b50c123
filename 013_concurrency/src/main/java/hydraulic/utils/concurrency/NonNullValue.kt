/*
 * Asserts a nullable element is non-null and returns it unchanged.
 */
package hydraulic.utils.concurrency

/**
 * Used from [SafeParallelStream.map].
 */
internal object NonNullValue: (Any?) -> Any {
    override fun invoke(value: Any?): Any {
        // A null value throws NullPointerException here.
        return value!!
    }
}
