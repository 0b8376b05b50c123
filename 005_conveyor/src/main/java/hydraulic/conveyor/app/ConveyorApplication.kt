package hydraulic.conveyor.app

import hydraulic.app.impl.AppFrameworkRuntime

/** The runnable form of [Conveyor]: its `main` starts the program. */
class ConveyorApplication : Conveyor() {
    companion object {
        @JvmStatic
        val metadata = AppFrameworkRuntime.metadataFor(Conveyor::class.java)

        @JvmStatic
        fun main(args: Array<String>) {
            AppFrameworkRuntime.run(ConveyorApplication(), metadata, args)
        }
    }
}
