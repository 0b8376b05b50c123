package hydraulic.factory.tasks

/**
 * Marks a nullable `var` field holding a task that this task can do without: when that task can't
 * run, the build sets the field to null before anything is built.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class OptionalDependency
