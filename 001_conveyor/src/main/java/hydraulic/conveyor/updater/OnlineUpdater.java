/*
 * Implements SoftwareUpdateController from the app.* system properties. The installed version
 * comes from app.version and app.revision, and the latest one from metadata.properties in the
 * repository. Both are wrapped in VersionImpl, which orders by version string and then by
 * revision. triggerUpdateCheckUI checks canTriggerUpdateCheckUI first. On Windows it starts
 * updatecheck.exe and exits the JVM; on other systems it calls a native method.
 */
package hydraulic.conveyor.updater;

import dev.hydraulic.conveyor.control.SoftwareUpdateController;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

/**
 * Online updater. Reads the latest version from the repository's metadata.properties and triggers
 * the platform's update check UI.
 * <p>
 * It uses native code on macOS.
 */
public class OnlineUpdater implements SoftwareUpdateController {
    /**
     * Each instance computes these once from the lowercased os.name. Windows is matched by prefix,
     * the others by substring.
     */
    private final boolean isWindows = System.getProperty("os.name").toLowerCase(Locale.ROOT).startsWith("win");
    private final boolean isLinux = System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("linux");
    private final boolean isMac = System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("mac");

    // The repository URL the app is downloaded and updated from.
    private final String repoUrl = System.getProperty("app.repositoryUrl");
    private final String fsname = System.getProperty("app.fsname");
    // The path to the app folder on disk.
    private final String appDir = System.getProperty("app.dir");

    /**
     * Reached only when canTriggerUpdateCheckUI returned AVAILABLE and the system is not Windows,
     * which by that method means macOS.
     */
    private static native void nCheckForUpdates();

    @Override
    public Version getCurrentVersion() {
        String ver = System.getProperty("app.version");
        Integer revision = Integer.getInteger("app.revision");
        // A missing app.version yields null, while a missing or non-integer app.revision counts as
        // 0.
        if (ver == null)
            return null;
        return new VersionImpl(ver, revision != null ? revision : 0);
    }

    @Override
    public void triggerUpdateCheckUI() {
        Availability availability = canTriggerUpdateCheckUI();
        // Throws before any side effect when the check UI is not available.
        if (availability != Availability.AVAILABLE)
            throw new UnsupportedOperationException("Update checks unavailable: " + availability.toString());
        if (isWindows) {
            try {
                new ProcessBuilder(getUpdateExePath().toString(), "--update-check").start();
                // The JVM exits as soon as the process has started, without waiting for it. If
                // start fails, the IOException is wrapped and the exit does not happen.
                System.exit(0);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            nCheckForUpdates();
        }
    }

    @Override
    public Version getCurrentVersionFromRepository() throws UpdateCheckException {
        try {
            URL url = new URL((!repoUrl.startsWith("https://") && !repoUrl.startsWith("http://") ? "https://" : "")
                    + repoUrl + (repoUrl.endsWith("/") ? "" : "/") + "metadata.properties");
            // try-with-resources closes the stream. Any IOException, including a malformed URL,
            // surfaces as UpdateCheckException.
            try (InputStream stream = url.openConnection().getInputStream()) {
                Properties props = new Properties();
                props.load(stream);
                if (!props.containsKey("app.version"))
                    throw new UpdateCheckException("Cannot find app.version key in download site metadata.properties");
                String ver = props.getProperty("app.version");
                int revision;
                if (props.containsKey("app.revision")) {
                    // A non-numeric value throws NumberFormatException, which is not an
                    // IOException and so is not wrapped.
                    revision = Integer.parseInt(props.getProperty("app.revision"));
                } else {
                    revision = 0;
                }
                return new VersionImpl(ver, revision);
            }
        } catch (IOException e) {
            throw new UpdateCheckException(e);
        }
    }

    /**
     * Pairs a version string with a revision. Both are set only in the constructor.
     */
    private static class VersionImpl implements Version {
        private String ver;
        private int revision;

        public VersionImpl(String ver, int revision) {
            this.ver = ver;
            this.revision = revision;
        }

        @Override
        public String getVersion() {
            return ver;
        }

        @Override
        public int getRevision() {
            return revision;
        }

        @Override
        public int compareTo(Version other) {
            ComparableVersion v1 = new ComparableVersion(getVersion());
            ComparableVersion v2 = new ComparableVersion(other.getVersion());
            int comparison = v1.compareTo(v2);
            // The revision only breaks ties: "1.2" revision 1 against "1.2" revision 3 gives a
            // negative result.
            if (comparison == 0)
                return Integer.compare(getRevision(), other.getRevision());
            else
                return comparison;
        }

        @Override
        public boolean equals(Object other) {
            // Any Version implementation can be equal, consistent with compareTo.
            if (!(other instanceof Version))
                return false;
            return compareTo((Version) other) == 0;
        }

        @Override
        public int hashCode() {
            return 31 * new ComparableVersion(ver).hashCode() + revision;
        }

        @Override
        public String toString() {
            return "Version{" +
                    "ver='" + ver + '\'' +
                    ", revision=" + revision +
                    '}';
        }
    }

    @Override
    public Availability canTriggerUpdateCheckUI() {
        // Windows is available only when updatecheck.exe exists, Linux is always UNIMPLEMENTED,
        // and macOS is always AVAILABLE.
        if (isWindows) {
            Path updateExePath = getUpdateExePath();
            if (Files.exists(updateExePath))
                return Availability.AVAILABLE;
            else
                return Availability.UNSUPPORTED_PACKAGE_TYPE;
        } else if (isLinux) {
            return Availability.UNIMPLEMENTED;
        } else if (isMac) {
            return Availability.AVAILABLE;
        }
        return Availability.UNSUPPORTED_PACKAGE_TYPE;
    }

    @NotNull
    private Path getUpdateExePath() {
        // app.dir must be set. The backslash path is only used in Windows branches, so "C:\A\app"
        // resolves to the updatecheck.exe beside that folder.
        return Path.of(appDir).resolve("..\\updatecheck.exe");
    }
}
