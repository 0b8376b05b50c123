package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.OptionalDependency
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap

/**
 * The tasks a task depends on. [required] ones make the dependant unavailable when they are;
 * [optional] ones are dropped instead. A task in both sets counts as required.
 */
class TaskDependencies private constructor(val required: Set<BuildTask>, val optional: Set<BuildTask>) {
    constructor() : this(emptySet(), emptySet())

    /** Required and optional dependencies together. */
    val all: Set<BuildTask> get() = required + optional

    /** These dependencies plus [task] as a required one; null adds nothing. */
    operator fun plus(task: BuildTask?): TaskDependencies =
        if (task == null || task in required) this else TaskDependencies(required + task, optional - task)

    /** These dependencies plus [other]'s; null adds nothing. */
    operator fun plus(other: TaskDependencies?): TaskDependencies {
        if (other == null) return this
        val required = required + other.required
        // A task required by either side stays required and is removed from the optional set.
        return TaskDependencies(required, optional + other.optional - required)
    }

    override fun toString() = "TaskDependencies(required=${required.map { it.cliName }}, optional=${optional.map { it.cliName }})"

    companion object {
        /**
         * Reflection runs once per class. A concurrent map lets several threads share the cache.
         */
        private val fieldsByClass = ConcurrentHashMap<Class<*>, List<Field>>()

        /**
         * The dependencies held in [task]'s fields, including private and inherited ones: each
         * non-null field whose value is another [BuildTask], optional if marked [OptionalDependency].
         */
        @JvmStatic
        fun of(task: BuildTask): TaskDependencies {
            val required = LinkedHashSet<BuildTask>()
            val optional = LinkedHashSet<BuildTask>()
            for (field in fieldsOf(task.javaClass)) {
                val value = field.get(task) as? BuildTask ?: continue
                // A field pointing back at the task itself is ignored, so a task never depends on
                // itself.
                if (value === task) continue
                if (field.isAnnotationPresent(OptionalDependency::class.java)) optional += value else required += value
            }
            // A task held in both a required and an optional field counts as required.
            optional -= required
            return TaskDependencies(required, optional)
        }

        /** The fields of [task] marked [OptionalDependency]. */
        internal fun optionalFields(task: BuildTask): List<Field> =
            fieldsOf(task.javaClass).filter { it.isAnnotationPresent(OptionalDependency::class.java) }

        /** Instance fields that may hold an object; synthetic ones (such as an inner class's outer instance) are left out. */
        private fun fieldsOf(type: Class<*>): List<Field> = fieldsByClass.computeIfAbsent(type) {
            // Superclasses are walked up to, but not including, Object. Primitive fields can't
            // hold a task, and fields are made accessible so private ones can be read.
            generateSequence(type) { it.superclass }.takeWhile { it != Any::class.java }.flatMap { it.declaredFields.asSequence() }
                .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic && !it.type.isPrimitive && !it.name.startsWith("this$") }
                .onEach { it.isAccessible = true }
                .toList()
        }
    }
}
