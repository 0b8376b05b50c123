/**
 * The API a packaged app uses to control its own software updates. The implementation is provided
 * by the launcher module and found through {@link java.util.ServiceLoader}.
 */
module dev.hydraulic.conveyor.control {
    exports dev.hydraulic.conveyor.control;
    uses dev.hydraulic.conveyor.control.SoftwareUpdateController;
}
