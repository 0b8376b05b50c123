package hydraulic.progress

import hydraulic.types.progress.ImmutableProgress
import hydraulic.types.progress.Progress

/** Reports [job] to [consumer] now, and again one tick further on each [increment]. */
class ProgressEmitter(private var job: ImmutableProgress, private val consumer: Progress.Consumer?) {
    init {
        // The first report announces the total before any increment.
        consumer?.accept(job)
    }

    /**
     * Synchronized because parallel workers call this. Each tick is made and reported as one step,
     * so the completed counts arrive in order.
     */
    @Synchronized
    fun increment() {
        job = job.withIncremented(1)
        consumer?.accept(job)
    }
}

/**
 * Combines the progress of sub-tasks into one task reported to [parent]: each sub-task's first
 * report sets its share of the total (its maxTicks), later ones its progress. The combined task is
 * labelled with the first labelled report seen. With [sumUnits] the totals are added up in the
 * sub-tasks' units (e.g. bytes); otherwise each sub-task counts as one tick.
 */
class ProgressStreamCombiner(private val sumUnits: Boolean, private val parent: Progress.Consumer) : Progress.Consumer {
    private val max = HashMap<Int, Long>()
    private val done = HashMap<Int, Long>()
    private var label = ""
    private var units = Progress.Units.TICKS

    /** A consumer for one more sub-task. */
    @Synchronized
    fun addSubTask(): Progress.Consumer {
        // Ids are 0, 1, 2 and so on, because entries are never removed.
        val id = max.size
        max[id] = 0
        done[id] = 0
        return Progress.Consumer { update(id, it) }
    }

    @Synchronized
    private fun update(id: Int, p: Progress) {
        if (label.isEmpty() && p.label.isNotEmpty()) label = p.label
        units = p.units
        // A report with no size keeps the size already known for this sub-task.
        if (p.maxTicks > 0) max[id] = p.maxTicks
        // A finished sub-task counts as its full size, or as 1 if its size was never known.
        done[id] = if (p.isComplete) max.getValue(id).coerceAtLeast(1) else p.completed
        report()
    }

    /**
     * Reports given to the combiner itself bypass the combining and go straight to the parent.
     */
    override fun accept(progress: Progress) = parent.accept(progress)

    private fun report() {
        // For example, sizes of 100 and 300 bytes with the first one finished give 400 total and
        // 100 done. A sub-task with no size counts as 1.
        val report = if (sumUnits) ProgressReport(label, max.values.sumOf { it.coerceAtLeast(1) }, done.values.sum(), units)
        else ProgressReport(label, max.size.toLong(), max.keys.count { done.getValue(it) >= max.getValue(it).coerceAtLeast(1) }.toLong())
        parent.accept(report)
    }
}
