/**
 * Provides OnlineUpdater as the SoftwareUpdateController service; the annotations and JavaFX
 * modules are optional at run time.
 */
module hydraulic.conveyor.launcher {
    requires static org.jetbrains.annotations;
    requires dev.hydraulic.conveyor.control;
    requires static javafx.graphics;
    provides dev.hydraulic.conveyor.control.SoftwareUpdateController with hydraulic.conveyor.updater.OnlineUpdater;
}
