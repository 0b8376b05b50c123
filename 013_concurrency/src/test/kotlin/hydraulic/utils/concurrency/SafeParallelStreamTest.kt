/*
 * Checks that SafeParallelStream keeps processing after lambda failures and rethrows them all at
 * the terminal operation. The first test drives a 200-element parallel pipeline. The second makes
 * a three-element stream sequential so the order of visits is fixed.
 */
package hydraulic.utils.concurrency

import java.util.Collections
import java.util.function.Predicate
import java.util.stream.Stream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SafeParallelStreamTest {
    /**
     * The number ties each error back to the element that raised it.
     */
    private class Boom(val n: Int) : Exception("boom $n")

    @Test
    fun `failing lambdas drop their elements and the terminal operation throws every failure`() {
        val items = (1..200).toList()
        /**
         * When nothing fails, it behaves like a plain stream and toList keeps the order.
         */
        assertEquals(items.map { it * 2 }, items.safeParallelStream().map { it * 2 }.toList())

        /**
         * forEach runs on parallel workers, so the set must be synchronized.
         */
        val results = Collections.synchronizedSet(HashSet<Int>())
        val thrown = assertThrows<Boom> {
            safeParallelStream(items)
                .map { if (it % 10 == 0) throw Boom(it) else it }
                .filter { if (it % 10 == 5) throw Boom(it) else it % 2 == 1 }
                .forEach { results += it }
        }
        /**
         * Multiples of 10 fail in map and numbers ending in 5 fail in filter. Both are dropped, so
         * for example 15 and 20 never reach forEach.
         */
        assertEquals(items.filter { it % 2 == 1 && it % 10 != 5 }.toSet(), results)
        val failures = (listOf(thrown) + thrown.suppressed).map { (it as Boom).n }.sorted()
        /**
         * There are 40 failures, 20 from each rule, made up of the thrown error plus its
         * suppressed ones.
         */
        assertEquals(items.filter { it % 10 == 0 || it % 10 == 5 }, failures)
    }

    @Test
    fun `a failing lambda gets the neutral result that ends or finishes the operation, then its error is thrown`() {
        fun stream(): Stream<Int> = safeParallelStream(listOf(3, 1, 2)).sequential()
        // A mapper returning null drops the element without an error.
        assertEquals(listOf(3, 2), stream().map { if (it == 1) null else it }.toList())

        // Matching stops at the failing element: false for allMatch, a match for anyMatch/noneMatch.
        val boom = Boom(1)
        val matches = listOf<Pair<Boolean, Stream<Int>.(Predicate<Int>) -> Boolean>>(
            true to { allMatch(it) }, false to { anyMatch(it) }, false to { noneMatch(it) })
        // `others` is what every other element returns. For allMatch, true lets 3 pass. For
        // anyMatch and noneMatch, false does. The failure at 1 settles the result, so 2 is never
        // tested.
        for ((others, match) in matches) {
            val seen = mutableListOf<Int>()
            val test = Predicate<Int> { seen += it; if (it == 1) throw boom else others }
            // The same instance is rethrown, unwrapped.
            assertSame(boom, assertThrows<Boom> { stream().match(test) })
            assertEquals(listOf(3, 1), seen)
        }

        // A failed comparison counts as equal and the operation goes on with the other pairs.
        val failing = Comparator<Int> { a, b -> throw Boom(a * 10 + b) }
        val sorted = mutableListOf<Int>()
        assertThrows<Boom> { stream().sorted(failing).forEachOrdered { sorted += it } }
        // Every comparison counts as equal, so the sort keeps the input order 3, 1, 2.
        assertEquals(listOf(3, 1, 2), sorted)
        for (op in listOf<Stream<Int>.() -> Any>({ min(failing) }, { max(failing) })) {
            // Three elements need two comparisons, and both fail: one error is thrown and the
            // other is suppressed.
            assertEquals(1, assertThrows<Boom> { stream().op() }.suppressed.size, "both comparisons ran")
        }
    }
}
