/*
 * Builds the avaje-inject bean scopes for one build and serves as that build's BuildObjects. The
 * base scope holds the build context and BaseModule. One child scope per distinct OS in
 * app.machines adds OsModule and that OS's module. One scope per machine, under its OS scope, adds
 * MachineModule and the machine's module. The site scope hangs off the base scope. Property
 * initializers run top to bottom, so the build's objects field points here before the site scope
 * is built.
 */
package hydraulic.conveyor.app

import dev.hydraulic.types.machines.LinuxMachine
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystem
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.conveyor.BaseModule
import hydraulic.conveyor.LinuxOsModule
import hydraulic.conveyor.MacOsModule
import hydraulic.conveyor.WindowsOsModule
import hydraulic.conveyor.tasks.LinuxMachineModule
import hydraulic.conveyor.tasks.MacMachineModule
import hydraulic.conveyor.tasks.MachineModule
import hydraulic.conveyor.tasks.OsModule
import hydraulic.conveyor.tasks.SiteModule
import hydraulic.conveyor.tasks.WindowsMachineModule
import hydraulic.factory.tasks.BuildTask
import io.avaje.inject.BeanScope
import java.util.IdentityHashMap
import kotlin.reflect.KClass

/**
 * The DI scopes a build's tasks live in: the base scope, a scope per operating system and one per
 * machine in `app.machines` beneath it, and the site scope. Built from the checked-in modules.
 */
class DIScopes(build: ConveyorBuildContext) : BuildObjects {
    private val appConfig = build.appConfig


    private val baseScope: BeanScope = BeanScope.builder()
        .bean(ConveyorBuildContext::class.java, build)
        .modules(BaseModule(appConfig, build))
        .build()
    private val osScopes: Map<OperatingSystem, BeanScope> = appConfig.machines.map { it.os }.distinct().associateWith { os ->
        val osModule = when (os) {
            OperatingSystems.Windows -> WindowsOsModule(appConfig.windows!!)
            OperatingSystems.macOS -> MacOsModule(appConfig.mac!!)
            else -> LinuxOsModule(appConfig.linux!!)
        }
        BeanScope.builder().parent(baseScope).modules(OsModule(os), osModule).build()
    }

    private val machineScopes: Map<Machine, BeanScope> = appConfig.machines.associateWith { machine ->
        val machineModule = when {
            // LinuxMachine is tested first, so its C library picks the module; any other machine
            // that isn't Windows gets the Mac module.
            machine is LinuxMachine -> LinuxMachineModule(machine.cLibrary, machine)
            machine.os == OperatingSystems.Windows -> WindowsMachineModule()
            else -> MacMachineModule()
        }
        // getValue cannot miss here: osScopes was keyed from the same machines' OSes.
        BeanScope.builder().parent(osScopes.getValue(machine.os))
            .modules(MachineModule(machine, machine.os, machine.cpu), machineModule).build()
    }

    // The site's tasks look up the machines' tasks as they are made.
    init {
        // Must stay between machineScopes and siteScope: site beans call back into the build while
        // being made.
        build.objects = this
    }

    private val siteScope: BeanScope = BeanScope.builder().parent(baseScope).modules(SiteModule(appConfig.site)).build()

    override fun tasks(): Collection<BuildTask> {
        // Identity keys keep one entry per task instance even if several scopes return it, while
        // distinct but equal tasks are all kept.
        val seen = IdentityHashMap<BuildTask, Unit>()
        for (scope in listOf(baseScope, siteScope) + osScopes.values + machineScopes.values)
            for (task in scope.list(BuildTask::class.java)) seen[task] = Unit
        return seen.keys
    }

    /**
     * Null when the machine isn't in app.machines or its scope has no bean of that type.
     */
    override fun <T : Any> forMachine(machine: Machine, type: KClass<T>): T? =
        machineScopes[machine]?.getOptional(type.java)?.orElse(null)
}
