package hydraulic.utils.concurrency

import java.util.Optional
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.function.BiConsumer
import java.util.function.BiFunction
import java.util.function.BinaryOperator
import java.util.function.Consumer
import java.util.function.Function
import java.util.function.IntFunction
import java.util.function.Predicate
import java.util.function.Supplier
import java.util.stream.Collector
import java.util.stream.Stream

/**
 * A parallel stream in which a failure of the caller's lambda in [allMatch], [anyMatch], [filter],
 * [map], [max], [min], [noneMatch] or [sorted] doesn't abort the pipeline: the failing element gets
 * a neutral result (see the wrapper classes beside this one) and the error is added to [errors],
 * so every element is still processed and every failure is kept.
 *
 * Errors surface at the terminal operation: once it has run, it throws the first collected error
 * with the others added as suppressed, so a caller that only sees a plain [Stream] can't miss them.
 * A terminal operation like [forEach] has therefore already visited every surviving element when it
 * throws. Every operation returning a [Stream] returns a [SafeParallelStream] sharing the same
 * [errors]; operations leaving it ([iterator], [spliterator], [mapToInt] and the like) don't rethrow,
 * so their callers must check [errors] themselves.
 */
class SafeParallelStream(
    private val delegate: Stream<Any?>,
    /** The failures of the caller's lambdas, added from the parallel workers. */
    val errors: MutableCollection<Throwable> = ConcurrentLinkedQueue(),
) : Stream<Any?> by delegate {
    /**
     * Every derived stream shares this errors collection, so a failure in any stage reaches the
     * one check at the terminal operation.
     */
    private fun wrap(stream: Stream<*>): SafeParallelStream {
        @Suppress("UNCHECKED_CAST")
        return SafeParallelStream(stream as Stream<Any?>, errors)
    }

    /** Returns [result] if no lambda failed, else throws the first error with the rest suppressed. */
    private fun <R> checked(result: R): R {
        // The argument is evaluated first, so the delegate's terminal operation has finished
        // before the errors are looked at.
        val first = errors.firstOrNull() ?: return result
        // The identity filter matters because addSuppressed rejects the exception itself. It also
        // drops repeats when the same instance failed for several elements.
        errors.filter { it !== first }.forEach(first::addSuppressed)
        throw first
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.raw() = this as T

    override fun filter(predicate: Predicate<in Any?>) = wrap(delegate.filter(FilterTest(predicate.raw(), this)))

    /**
     * A failed mapping yields null and is removed by NotNullCheck before anything downstream sees
     * it.
     */
    override fun <R> map(mapper: Function<in Any?, out R>): Stream<R> =
        wrap(delegate.map(MapFunction(mapper.raw(), this)).filter(NotNullCheck).map(NonNullValue)).raw()

    /**
     * Failed comparisons are recorded instead of aborting the sort.
     */
    override fun sorted(comparator: Comparator<in Any?>) =
        wrap(delegate.sorted(Comparator(SortedComparison(comparator.raw(), this))))

    /**
     * Failures from earlier stages, such as map or filter, are thrown here too, because the check
     * covers the shared collection.
     */
    override fun allMatch(predicate: Predicate<in Any?>) = checked(delegate.allMatch(AllMatchTest(predicate.raw(), this)))
    override fun anyMatch(predicate: Predicate<in Any?>) = checked(delegate.anyMatch(AnyMatchTest(predicate.raw(), this)))
    override fun noneMatch(predicate: Predicate<in Any?>) = checked(delegate.noneMatch(NoneMatchTest(predicate.raw(), this)))
    override fun min(comparator: Comparator<in Any?>) = checked(delegate.min(Comparator(MinComparison(comparator.raw(), this))))
    override fun max(comparator: Comparator<in Any?>) = checked(delegate.max(Comparator(MaxComparison(comparator.raw(), this))))

    // The remaining operations keep the wrapper or check the errors, without catching anything.
    override fun <R> flatMap(mapper: Function<in Any?, out Stream<out R>>): Stream<R> = wrap(delegate.flatMap(mapper)).raw()
    /**
     * From here on, a failure in the operation or its lambda, such as a non-comparable element or
     * a throwing peek action, propagates directly rather than being collected.
     */
    override fun sorted() = wrap(delegate.sorted())
    override fun distinct() = wrap(delegate.distinct())
    override fun peek(action: Consumer<in Any?>) = wrap(delegate.peek(action))
    override fun limit(maxSize: Long) = wrap(delegate.limit(maxSize))
    override fun skip(n: Long) = wrap(delegate.skip(n))
    override fun takeWhile(predicate: Predicate<in Any?>) = wrap(delegate.takeWhile(predicate))
    override fun dropWhile(predicate: Predicate<in Any?>) = wrap(delegate.dropWhile(predicate))
    /**
     * Switching between sequential and parallel keeps the wrapper and its errors.
     */
    override fun sequential() = wrap(delegate.sequential())
    override fun parallel() = wrap(delegate.parallel())
    override fun unordered() = wrap(delegate.unordered())
    override fun onClose(closeHandler: Runnable) = wrap(delegate.onClose(closeHandler))

    /**
     * An action passed to forEach is not wrapped, so its own exception propagates directly.
     */
    override fun forEach(action: Consumer<in Any?>) = checked(delegate.forEach(action))
    override fun forEachOrdered(action: Consumer<in Any?>) = checked(delegate.forEachOrdered(action))
    override fun toArray(): Array<Any?> = checked(delegate.toArray())
    override fun <A> toArray(generator: IntFunction<Array<A>>): Array<A> = checked(delegate.toArray(generator))
    override fun reduce(identity: Any?, accumulator: BinaryOperator<Any?>) = checked(delegate.reduce(identity, accumulator))
    override fun reduce(accumulator: BinaryOperator<Any?>): Optional<Any?> = checked(delegate.reduce(accumulator))
    override fun <U> reduce(identity: U, accumulator: BiFunction<U, in Any?, U>, combiner: BinaryOperator<U>): U =
        checked(delegate.reduce(identity, accumulator, combiner))
    override fun <R> collect(supplier: Supplier<R>, accumulator: BiConsumer<R, in Any?>, combiner: BiConsumer<R, R>): R =
        checked(delegate.collect(supplier, accumulator, combiner))
    override fun <R, A> collect(collector: Collector<in Any?, A, R>): R = checked(delegate.collect(collector))
    override fun toList(): List<Any?> = checked(delegate.toList())
    override fun count() = checked(delegate.count())
    override fun findFirst(): Optional<Any?> = checked(delegate.findFirst())
    override fun findAny(): Optional<Any?> = checked(delegate.findAny())
}

/** Runs [items] as a [SafeParallelStream]: terminal operations rethrow what the lambdas threw. */
fun <T> safeParallelStream(items: Collection<T>): Stream<T> {
    // The casts change only the static type, since generics are erased at runtime.
    @Suppress("UNCHECKED_CAST")
    return SafeParallelStream(items.parallelStream() as Stream<Any?>) as Stream<T>
}

/** Runs this collection as a [SafeParallelStream]: terminal operations rethrow what the lambdas threw. */
@JvmName("safeParallelStreamOf")
fun <T> Collection<T>.safeParallelStream(): Stream<T> = safeParallelStream(this)
