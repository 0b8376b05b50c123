package dev.hydraulic.conveyor.control;

import java.util.ServiceLoader;

/**
 * Lets a packaged app read its own version, the latest version in its download repository, and
 * start the platform's update check UI.
 */
public interface SoftwareUpdateController {
    /**
     * Returns the implementation installed with the app (found through {@link ServiceLoader} on the
     * module path or class path), or null when the app runs without one.
     */
    static SoftwareUpdateController getInstance() {
        // With no provider this returns null, not an exception; with several, whichever the loader
        // yields first is used.
        return ServiceLoader.load(SoftwareUpdateController.class).findFirst().orElse(null);
    }

    /** A version string plus a revision number; ordered by version first, then revision. */
    interface Version extends Comparable<Version> {
        String getVersion();

        int getRevision();
    }

    /** Whether {@link #triggerUpdateCheckUI()} can be used, and if not, why. */
    enum Availability {
        /**
         * The only value for which triggerUpdateCheckUI may be called.
         */
        AVAILABLE,
        /** Not implemented on this platform. */
        UNIMPLEMENTED,
        /** The app was not installed from a package type that supports update checks. */
        UNSUPPORTED_PACKAGE_TYPE
    }

    /** Thrown when the latest version cannot be read from the repository. */
    class UpdateCheckException extends Exception {
        public UpdateCheckException(String message) {
            super(message);
        }

        public UpdateCheckException(Throwable cause) {
            super(cause);
        }
    }

    /** The version of the running app, or null when it was not started as a packaged app. */
    Version getCurrentVersion();

    /** Reads the latest version from the app's download repository over HTTP. */
    Version getCurrentVersionFromRepository() throws UpdateCheckException;

    /**
     * Check this first: triggerUpdateCheckUI throws UnsupportedOperationException for any other
     * value.
     */
    Availability canTriggerUpdateCheckUI();

    /**
     * Starts the platform's update check UI. This may end the process.
     *
     * @throws UnsupportedOperationException if {@link #canTriggerUpdateCheckUI()} is not {@link Availability#AVAILABLE}.
     */
    void triggerUpdateCheckUI();
}
