@file:JvmName("WithProgress")

package hydraulic.progress

import hydraulic.types.progress.ImmutableProgress
import hydraulic.types.progress.Progress
import java.io.FilterInputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.stream.Stream

/** Runs [block] as a task called [label]: reported started before and finished after. */
fun <T> Progress.Consumer?.withProgress(label: String, block: () -> T): T {
    // Reported started before the block runs, and finished (indeterminate, completed 1) in
    // finally, even if the block throws.
    this?.accept(ProgressReport(label))
    try {
        return block()
    } finally {
        this?.accept(ProgressReport(label, 0, 1))
    }
}

/** Reports [progress] advancing by the bytes read from this stream, and finished when it closes. */
fun InputStream.withProgress(tracker: Progress.Consumer?, progress: ImmutableProgress): InputStream {
    // With no tracker, the stream is returned unwrapped and nothing is reported.
    if (tracker == null) return this
    tracker.accept(progress)
    return object : FilterInputStream(this) {
        private var current = progress
        private var closed = false

        private fun advance(n: Long): Long {
            if (n > 0) {
                current = current.withIncremented(n)
                tracker.accept(current)
            }
            return n
        }

        // The -1 returned at end of stream is not counted.
        override fun read(): Int = super.read().also { if (it >= 0) advance(1) }
        // A -1 or 0 result is ignored by advance, because only positive counts tick.
        override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { advance(it.toLong()) }
        override fun skip(n: Long): Long = advance(super.skip(n))
        override fun close() {
            super.close()
            // The closed flag makes sure a second close doesn't report the finish twice.
            if (closed) return
            closed = true
            // An indeterminate task is finished by a completed tick; a sized one by reaching its size.
            if (current.maxTicks == 0L) tracker.accept(ProgressReport(current.label, 0, 1, current.units))
            else if (current.completed < current.maxTicks) tracker.accept(current.withIncremented(current.maxTicks - current.completed))
        }
    }
}

/** The same as [InputStream.withProgress]. */
@JvmName("withProgressOfStream")
fun withProgress(stream: InputStream, tracker: Progress.Consumer?, progress: ImmutableProgress): InputStream =
    stream.withProgress(tracker, progress)

/**
 * Iterates the elements, reporting [progress] one tick further per element. When the report has no
 * size and the elements are a collection, the collection's size is used.
 */
fun <T> Iterable<T>.withProgress(tracker: Progress.Consumer?, progress: ImmutableProgress): Iterable<T> {
    if (tracker == null) return this
    // For example, a 3-element list with no size given reports maxTicks 3.
    val start = if (progress.maxTicks == 0L && this is Collection<*>)
        ProgressReport(progress.label, size.toLong(), progress.completed, progress.units) else progress
    val items = this
    // Each iteration starts again from the start report and reports it once more.
    return Iterable {
        val iterator = items.iterator()
        var current = start
        tracker.accept(current)
        object : Iterator<T> {
            private var previous = false
            override fun hasNext(): Boolean {
                // An element is counted on the next hasNext, after the caller has finished with
                // it. That is why the last element is counted when the loop ends.
                if (previous) {
                    previous = false
                    current = current.withIncremented(1)
                    tracker.accept(current)
                }
                // A sized task finishes by reaching its size. An unsized one gets a completion
                // report when the elements run out.
                return iterator.hasNext().also { if (!it && current.maxTicks == 0L) tracker.accept(ProgressReport(current.label, 0, 1)) }
            }

            override fun next(): T = iterator.next().also { previous = true }
        }
    }
}

/** The same as [Iterable.withProgress]. */
@JvmName("withProgressOfItems")
fun <T> withProgress(items: Iterable<T>, tracker: Progress.Consumer?, progress: ImmutableProgress): Iterable<T> =
    items.withProgress(tracker, progress)

/** Runs [block] for each element in turn, as a task called [label] counting the elements. */
fun <T> Iterable<T>.forEachWithProgress(tracker: Progress.Consumer?, label: String?, block: (T) -> Unit) {
    // Copied first so the size is known up front.
    val list = toList()
    for (item in list.withProgress(tracker, ProgressReport(label ?: "", list.size.toLong()))) block(item)
}

/** Runs [block] for each element in turn, as a task called [label] counting the elements. */
fun <T> Stream<T>.forEachWithProgress(tracker: Progress.Consumer?, label: String?, block: (T) -> Unit) =
    use { toList().forEachWithProgress(tracker, label, block) }

/**
 * Runs [block] for the elements in parallel, as a task called [label] counting the elements.
 * Shared state touched by [block] must be synchronized. The first failure is rethrown once all
 * elements are done.
 */
fun <T> Iterable<T>.parallelForEachWithProgress(tracker: Progress.Consumer?, label: String, block: (T) -> Unit) {
    val list = toList()
    val emitter = ProgressEmitter(ProgressReport(label, list.size.toLong()), tracker)
    // Uses as many threads as there are cores, but no more than there are elements, and at least
    // 1. For example, 8 cores and 3 elements give 3 threads.
    val pool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors().coerceAtMost(list.size.coerceAtLeast(1)))
    try {
        // Only successful elements tick. A failed element is never counted.
        val futures = list.map { item -> CompletableFuture.runAsync({ block(item); emitter.increment() }, pool) }
        // Waits for every element even after a failure. exceptionally stops this join from
        // throwing early.
        CompletableFuture.allOf(*futures.toTypedArray()).exceptionally { null }.join()
        // Joining in list order rethrows the failure of the earliest failing element in the list.
        futures.forEach { it.join() }
    } catch (e: java.util.concurrent.CompletionException) {
        // Unwraps the CompletionException so callers get the block's own exception.
        throw e.cause ?: e
    } finally {
        pool.shutdown()
    }
}

/** Yields the futures in order while reporting, as a task called [label], how many have completed. */
fun <T> List<CompletableFuture<T>>.withProgressTrackedFutures(tracker: Progress.Consumer?, label: String): Iterable<CompletableFuture<T>> {
    val emitter = ProgressEmitter(ProgressReport(label, size.toLong()), tracker)
    // Ticks in completion order, on success or failure alike. A future that has already completed
    // ticks at once.
    forEach { it.whenComplete { _, _ -> emitter.increment() } }
    return this
}

/** Opens the file for reading, reporting the bytes read as a task named after the file. */
fun Path.inputStreamWithProgress(tracker: Progress.Consumer?): InputStream =
    Files.newInputStream(this).withProgress(tracker, ProgressReport("Reading $fileName", Files.size(this), 0, Progress.Units.BYTES))
