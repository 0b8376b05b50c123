/*
 * Drives several consumers with hand-built reports and checks what reaches a Recorder, which keeps
 * every report it is given, in order.
 */
package hydraulic.progress

import hydraulic.types.progress.Progress
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ProgressTest {
    private class Recorder : Progress.Consumer {
        val reports = ArrayList<Progress>()
        override fun accept(progress: Progress) { reports += progress }
    }

    @Test
    fun `iterating with progress ticks once per element and finishes`() {
        val r = Recorder()
        val seen = listOf("a", "b", "c").withProgress(r, ProgressReport("Items")).toList()
        assertEquals(listOf("a", "b", "c"), seen)
        // The tick for an element is sent on the next hasNext call, so there is one report before
        // the first element and one after each. The 3 maxTicks comes from the list's size, because
        // the starting report had none.
        assertEquals(listOf(0L, 1L, 2L, 3L), r.reports.map { it.completed })
        assertEquals(3L, r.reports.last().maxTicks)
    }

    @Test
    fun `sub-tasks combine into one task summing their sizes`() {
        val r = Recorder()
        val combiner = ProgressStreamCombiner(true, r)
        val a = combiner.addSubTask()
        val b = combiner.addSubTask()
        a.accept(ProgressReport("Upload", 100, 0, Progress.Units.BYTES))
        b.accept(ProgressReport("Upload", 300, 0, Progress.Units.BYTES))
        a.accept(ProgressReport("Upload", 100, 100, Progress.Units.BYTES))
        // With sumUnits the total is 100 + 300, and done is 100 from a's last report plus 0 from
        // b.
        assertEquals(400L to 100L, r.reports.last().let { it.maxTicks to it.completed })
    }

    @Test
    fun `fixup clamps ticks and drops reports of finished tasks`() {
        val r = Recorder()
        val fixup = ProgressFixup(r)
        fixup.accept(ProgressReport("T", 10, 12))
        fixup.accept(ProgressReport("T", 10, 5))
        // 12 of 10 is clamped to 10, which completes T, so a starting report with 0 goes first;
        // the later 5 is dropped because T finished and 5 is not 0.
        assertEquals(listOf(0L, 10L), r.reports.map { it.completed })
    }

    @Test
    fun `a resetter makes a new consumer once every task has finished`() {
        var made = 0
        val resetter = ProgressConsumerResetter { made++; Recorder() }
        resetter.accept(ProgressReport("A"))
        resetter.accept(ProgressReport("A", 0, 1))
        resetter.accept(ProgressReport("B"))
        // A's completion empties the running set and closes the first Recorder, so B's report
        // calls the factory again.
        assertEquals(2, made)
    }
}
