package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.jvm.JDKInputsTask

/**
 * Tells what kind of app is built for the machine, from the config alone: a JVM app when a JDK is
 * configured for it, else an Electron app when `app.electron.version` is set, else a native app.
 */
@MachineScope
class AppTypeHelper(private val config: AppConfig, private val jdkInputsTask: JDKInputsTask) {
    /**
     * JVM wins: a JDK config makes a JVM app even when electron.version is set.
     */
    private val isJVM get() = jdkInputsTask.taskUnavailability == null
    private val isElectron get() = !isJVM && config.electron.version != null

    /** True for an app that is neither a JVM nor an Electron app: its inputs are the app as it is. */
    val isNative: Boolean get() = !isJVM && !isElectron

    /** "JVM", "Electron" or "native". */
    fun getTypeName(): String = if (isJVM) "JVM" else if (isElectron) "Electron" else "native"
}
