/*
 * Tests how Launcher prepares a main class and how it turns errors into text. Launcher.prepare
 * stores the chosen method in the static Launcher.mainMethod, which a test then invokes itself.
 * The App fixture copies its arguments into the static received field, so the test can see what
 * reached it. The message tests set os.name for one check and put it back in a finally block.
 */
package hydraulic.conveyor.launcher;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LauncherTest {
    /**
     * Written by App.main so the test can check which arguments arrived. It is static because main
     * is static.
     */
    static String[] received;

    public static class App {
        public static void main(String[] args) {
            received = args;
        }
    }

    public static class NotStatic {
        public void main(String[] args) {
        }
    }

    public static class NoMain {
    }

    /**
     * Has no main of its own, which is the case prepare sends to Launcher.jfx.
     */
    public static class FxApp extends javafx.application.Application {
        @Override
        public void start(javafx.stage.Stage stage) {
        }
    }

    @Test
    void preparedMainMethodRunsTheApp() throws Throwable {
        Launcher.prepare(App.class.getName());
        // mainMethod is static, so the receiver is null. The cast to Object passes the array as
        // the single argument instead of spreading it as varargs.
        Launcher.mainMethod.invoke(null, (Object) new String[]{"a", "b"});
        assertArrayEquals(new String[]{"a", "b"}, received);
    }

    @Test
    void mainClassRules() throws Throwable {
        // A JavaFX app without its own main is started through jfx.
        Launcher.prepare(FxApp.class.getName());
        assertEquals(Launcher.class.getMethod("jfx", String[].class), Launcher.mainMethod);
        assertEquals("The main method of " + NotStatic.class.getName() + " is not marked static.",
                assertThrows(RuntimeException.class, () -> Launcher.prepare(NotStatic.class.getName())).getMessage());
        assertEquals("No main method found on class " + NoMain.class.getName(),
                assertThrows(RuntimeException.class, () -> Launcher.prepare(NoMain.class.getName())).getMessage());
    }

    @Test
    void fromExceptionGivesTheErrorAndItsTopFrame() {
        Exception e = new IllegalStateException("boom");
        // The expected text is the exception's toString, three spaces, "@ " and its first stack
        // frame.
        assertEquals("java.lang.IllegalStateException: boom   @ " + e.getStackTrace()[0], Launcher.fromException(e));

        // os.name is global to the JVM, so it is saved here and restored in finally.
        String os = System.getProperty("os.name");
        System.setProperty("os.name", "Mac OS X");
        try {
            String text = Launcher.fromException(new UnsatisfiedLinkError("Can't load library: /app/libx.dylib"));
            assertTrue(text.startsWith("java.lang.UnsatisfiedLinkError: Can't load library: /app/libx.dylib\n\nYou might need to delete that file."), text);
        } finally {
            System.setProperty("os.name", os);
        }
    }
}
