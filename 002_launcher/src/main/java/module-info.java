module hydraulic.conveyor.launcher
{
    // The static requirement keeps JavaFX optional at run time; only the jfx path touches it.
    requires static javafx.graphics;
    requires dev.hydraulic.conveyor.control;
    requires static org.jetbrains.annotations;
    provides dev.hydraulic.conveyor.control.SoftwareUpdateController with hydraulic.conveyor.updater.OnlineUpdater;
}
