package hydraulic.conveyor.app

import hydraulic.app.Application
import hydraulic.app.Application.Generate
import picocli.CommandLine.Command

/**
 * The `conveyor` command: builds packages and a download site from a conveyor.conf, and manages
 * signing keys.
 */
@Generate(
    cliName = "conveyor",
    vendor = "Hydraulic",
    description = ["Packages apps for Windows, macOS and Linux, and builds a download site for them."]
)
@Command
abstract class Conveyor : Application
