/*
 * Tests OnlineUpdater against a local HTTP server and JVM system properties. Before each test,
 * every property a test may touch is saved, and an HttpServer on a free loopback port starts
 * serving two metadata.properties files. After each test the server stops and the properties are
 * put back. Tests set the properties first and only then create an updater, because it reads them.
 * They cover finding the updater, current and repository versions, ordering by version then
 * revision, Maven-style version order, failed repository reads and when the update-check UI is
 * available.
 */
package hydraulic.conveyor.updater;

import com.sun.net.httpserver.HttpServer;
import dev.hydraulic.conveyor.control.SoftwareUpdateController;
import dev.hydraulic.conveyor.control.SoftwareUpdateController.Availability;
import dev.hydraulic.conveyor.control.SoftwareUpdateController.UpdateCheckException;
import dev.hydraulic.conveyor.control.SoftwareUpdateController.Version;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class OnlineUpdaterTest {
    /**
     * Every property any test here sets. All of them are restored after each test, since System
     * properties are shared by the whole JVM.
     */
    private static final String[] PROPERTIES = {"app.version", "app.revision", "app.repositoryUrl", "app.dir", "os.name"};
    private final Map<String, String> saved = new HashMap<>();
    private HttpServer server;
    private String base;

    @BeforeEach
    void serveRepository() throws Exception {
        for (String p : PROPERTIES) saved.put(p, System.getProperty(p));
        // Port 0 lets the OS pick a free port, which is read back into base once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/ok/metadata.properties", "app.version=1.10\napp.revision=2\n");
        // Has a revision but no app.version, for the failure test.
        serve("/noversion/metadata.properties", "app.revision=2\n");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            // The Content-Length is the byte count of the ISO-8859-1 encoding. For these ASCII
            // bodies it equals the string length.
            byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @AfterEach
    void restore() {
        server.stop(0);
        saved.forEach((k, v) -> {
            // A property that was unset before the test is cleared, because System.setProperty
            // rejects a null value.
            if (v == null) System.clearProperty(k);
            else System.setProperty(k, v);
        });
    }

    @Test
    void appFindsTheUpdaterAndComparesWithTheRepository() throws Exception {
        System.setProperty("app.version", "1.9");
        System.setProperty("app.revision", "5");
        System.setProperty("app.repositoryUrl", base + "/ok");
        SoftwareUpdateController controller = SoftwareUpdateController.getInstance();
        assertInstanceOf(OnlineUpdater.class, controller);
        Version current = controller.getCurrentVersion();
        assertEquals("1.9", current.getVersion());
        assertEquals(5, current.getRevision());
        Version latest = controller.getCurrentVersionFromRepository();
        assertEquals("1.10", latest.getVersion());
        assertEquals(2, latest.getRevision());
        // 1.10 ranks above 1.9 because numeric items compare as numbers. The version decides the
        // order here even though the revision, 2, is below 5.
        assertTrue(latest.compareTo(current) > 0);
    }

    /**
     * Sets or clears both properties, then builds a new updater so that its current version
     * reflects them.
     */
    private static Version current(String version, String revision) {
        if (revision == null) System.clearProperty("app.revision");
        else System.setProperty("app.revision", revision);
        if (version == null) System.clearProperty("app.version");
        else System.setProperty("app.version", version);
        return new OnlineUpdater().getCurrentVersion();
    }

    @Test
    void versionsOrderByVersionThenRevision() {
        // Without app.version there is no current version. A revision that isn't a number is read
        // as 0.
        assertNull(current(null, "1"));
        assertEquals(0, current("1", "x").getRevision());
        Version v1 = current("1", null);
        // 1 and 1.0 are equal versions, and a missing revision counts as 0, so equals and hashCode
        // must agree.
        assertEquals(v1, current("1.0", "0"));
        assertEquals(v1.hashCode(), current("1.0", "0").hashCode());
        assertTrue(current("1.0", "1").compareTo(v1) > 0);
        // The version is compared before the revision: 1.1 with revision 0 beats 1 with revision
        // 9.
        assertTrue(current("1.1", "0").compareTo(current("1", "9")) > 0);
    }

    @Test
    void comparableVersionOrdersLikeMaven() {
        String[] ascending = {"1-alpha1", "1-alpha2", "1-beta", "1-m1", "1-rc1", "1-SNAPSHOT", "1", "1-sp1", "1-xyz",
                "1.0.1", "1.9", "1.10", "10.9", "10.15"};
        // Every later entry is compared with every earlier one, in both directions, so the order
        // must be antisymmetric as well as ascending.
        for (int i = 0; i < ascending.length; i++) {
            for (int j = i + 1; j < ascending.length; j++) {
                ComparableVersion a = new ComparableVersion(ascending[i]), b = new ComparableVersion(ascending[j]);
                assertTrue(a.compareTo(b) < 0 && b.compareTo(a) > 0, a + " < " + b);
            }
        }
        // Each group lists spellings that must equal its first entry: trailing zeros, release
        // qualifiers, one-letter aliases, "cr" for "rc", and different letter case.
        String[][] equal = {{"1", "1.0", "1.0.0", "1-ga", "1.0-final", "1-RELEASE"}, {"1-a1", "1.0-alpha-1", "1-ALPHA1"}, {"1-cr2", "1.0-rc2"}};
        for (String[] group : equal) {
            for (String s : group) {
                ComparableVersion a = new ComparableVersion(group[0]), b = new ComparableVersion(s);
                assertTrue(a.equals(b) && a.hashCode() == b.hashCode(), a + " = " + b);
            }
        }
    }

    @Test
    void repositoryFailuresAreUpdateCheckExceptions() {
        // The server has no context for /missing/, so that read fails. The /noversion/ file lacks
        // app.version. Both must come back as UpdateCheckException.
        for (String path : new String[]{"/missing/", "/noversion/"}) {
            System.setProperty("app.repositoryUrl", base + path);
            assertThrows(UpdateCheckException.class, () -> new OnlineUpdater().getCurrentVersionFromRepository(), path);
        }
    }

    private static Availability availability(String os) {
        System.setProperty("os.name", os);
        return new OnlineUpdater().canTriggerUpdateCheckUI();
    }

    @Test
    void updateCheckUIAvailability(@TempDir Path dir) throws Exception {
        Path appDir = Files.createDirectory(dir.resolve("app"));
        System.setProperty("app.dir", appDir.toString());
        // macOS reports AVAILABLE without any file, and FreeBSD reports UNSUPPORTED_PACKAGE_TYPE.
        assertEquals(Availability.AVAILABLE, availability("Mac OS X"));
        assertEquals(Availability.UNSUPPORTED_PACKAGE_TYPE, availability("FreeBSD"));
        assertEquals(Availability.UNSUPPORTED_PACKAGE_TYPE, availability("Windows 11"));
        // The same path OnlineUpdater checks: the update checker beside the app dir.
        Files.createFile(appDir.resolve("..\\updatecheck.exe"));
        // Once the update checker file exists, Windows switches from UNSUPPORTED_PACKAGE_TYPE to
        // AVAILABLE.
        assertEquals(Availability.AVAILABLE, availability("Windows 11"));
        assertEquals(Availability.UNIMPLEMENTED, availability("Linux"));
        // os.name is still Linux here, and asking for the update-check UI directly throws.
        assertThrows(UnsupportedOperationException.class, () -> new OnlineUpdater().triggerUpdateCheckUI());
    }
}
