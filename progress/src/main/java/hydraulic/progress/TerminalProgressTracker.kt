/*
 * Keeps the latest report of each unfinished task, keyed by label in first-seen order, and
 * rebuilds the text animation from these reports after every report. A report whose isComplete is
 * true removes its task, and an empty map clears the display. Every public method synchronizes on
 * the tracker, so reports from several threads draw one at a time.
 */
package hydraulic.progress

import com.github.ajalt.mordant.animation.textAnimation
import com.github.ajalt.mordant.rendering.TextStyles
import com.github.ajalt.mordant.terminal.Terminal
import hydraulic.types.progress.Progress

/**
 * Shows the running tasks as an animated list below the normal output, with a bar for those whose
 * size is known. [stopAnimation] clears it so other output can be written, [resumeAnimation] draws
 * it again.
 */
class TerminalProgressTracker(private val terminal: Terminal) : Progress.Consumer, AutoCloseable {
    private val tasks = LinkedHashMap<String, Progress>()
    private var stopped = false
    private val animation = terminal.textAnimation<List<Progress>> { list -> list.joinToString("\n") { render(it) } }

    private fun render(p: Progress): String {
        if (p.maxTicks <= 0) return "${TextStyles.bold("•")} ${p.label}"
        val width = 30
        // With width 30, 25 of 100 ticks gives 750 / 100 = 7 filled cells after truncation; the
        // clamp keeps the bar in range when completed is negative or above maxTicks.
        val filled = (width * p.completed / p.maxTicks).toInt().coerceIn(0, width)
        // Integer division shows whole mebibytes, so 1.5 MiB of 3 MiB reads "1 / 3 MB".
        val amount = if (p.units == Progress.Units.BYTES) "${p.completed / 1024 / 1024} / ${p.maxTicks / 1024 / 1024} MB"
        else "${p.completed} / ${p.maxTicks}"
        return "${TextStyles.bold("•")} ${p.label} [${"#".repeat(filled)}${" ".repeat(width - filled)}] $amount"
    }

    @Synchronized
    override fun accept(progress: Progress) {
        if (progress.isComplete) tasks.remove(progress.label) else tasks[progress.label] = progress
        draw()
    }

    private fun draw() {
        // While stopped, reports still update the map, so resumeAnimation draws the current state
        // at once.
        if (stopped) return
        if (tasks.isEmpty()) animation.clear() else animation.update(tasks.values.toList())
    }

    @Synchronized
    fun stopAnimation() {
        stopped = true
        animation.clear()
    }

    @Synchronized
    fun resumeAnimation() {
        stopped = false
        draw()
    }

    @Synchronized
    override fun close() {
        animation.clear()
        tasks.clear()
    }
}
