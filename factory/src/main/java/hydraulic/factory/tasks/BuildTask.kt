package hydraulic.factory.tasks

import hydraulic.factory.builds.TaskDependencies
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.splitByStyle
import hydraulic.shell.Shell
import java.util.ResourceBundle

/**
 * One step of a build, run by [hydraulic.factory.builds.Build.make] after the tasks it depends on.
 * The tasks it depends on are by default the [BuildTask]s held in its fields (see
 * [getTaskDependencies]).
 */
interface BuildTask {
    /**
     * Does the work. A cached task's [shell] is rooted at the cache entry it fills; any other task's
     * at the build's output directory.
     */
    fun build(shell: Shell)

    /**
     * Why this task can't run, or null when it can. By default it is the reason of the first
     * required dependency that can't run.
     */
    val taskUnavailability: Unavailable?
        get() = getTaskDependencies().required.firstNotNullOfOrNull { it.taskUnavailability }

    /**
     * The tasks that must be built before this one: by default every non-null field holding a
     * [BuildTask], optional when the field is marked [OptionalDependency].
     */
    fun getTaskDependencies(): TaskDependencies = TaskDependencies.of(this)

    /**
     * The name that `make` selects this task by: the class name in kebab case without a trailing
     * `Task`, so `RenderedIconsTask` is `rendered-icons`.
     */
    val cliName: String
        get() = nameWords(javaClass).joinToString("-") { it.lowercase() }

    /** The name shown while the task runs, e.g. "Rendered icons" for `RenderedIconsTask`. */
    val taskDisplayName: String
        get() = nameWords(javaClass).mapIndexed { i, word ->
            if (i == 0 || word.all { it.isUpperCase() || it.isDigit() }) word else word.lowercase()
        }.joinToString(" ")

    /** A one-line description for task listings: the translation keyed by [cliName] if there is one, else [taskDisplayName]. */
    fun description(translations: ResourceBundle?): String =
        translations?.takeIf { it.containsKey(cliName) }?.getString(cliName) ?: taskDisplayName

    /** Why a task can't run, as shown to the user. */
    open class Unavailable(val message: String) {
        /**
         * Returns the bare message so it can be put straight into error text.
         */
        override fun toString() = message
    }

    /** The task is switched off by the config key [configKey] (or missing settings under it). */
    class DisabledByConfiguration(val configKey: String, message: String? = null) :
        Unavailable(message ?: "This task is disabled by the configuration key $configKey.")

    /**
     * Private, so only the two name properties use the class-name rule.
     */
    private companion object {
        /** The words of the class's name (of its nearest named superclass for anonymous ones), without a trailing `Task`. */
        fun nameWords(type: Class<*>): List<String> {
            // Anonymous classes have an empty simpleName. The walk always ends at a named class,
            // since Object has a name.
            val name = generateSequence(type) { it.superclass }.first { it.simpleName.isNotEmpty() }.simpleName
            // A class named just `Task` keeps that name instead of an empty one. WindowsMSIXTask
            // splits into Windows and MSIX.
            return name.removeSuffix("Task").ifEmpty { name }.splitByStyle(CasingStyle.PASCAL_CASE)
        }
    }
}
