/*
 * Loads a named main class and picks the method that will start it, storing both in static fields,
 * so prepare must run before jfx or any call to mainMethod. On Windows, when PACKAGE_LOCALAPPDATA
 * is set, the temp-dir properties are pointed at its Temp folder first. A class with no public
 * main, but with a JavaFX Application in its superclass chain, gets jfx as its entry method.
 * fromException turns a throwable into one line of text.
 */
package hydraulic.conveyor.launcher;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.Locale;

import javafx.application.Application;

/**
 * Prepares the main class of the app for launching. On Windows, when the app runs as a package
 * with its own local app data dir, the temp dir is moved into that dir using Java system properties.
 */
public class Launcher {
    /**
     * Set by prepare to either the class's own static main(String[]) or Launcher.jfx, which has
     * the same String[] parameter, so a caller can invoke either the same way.
     */
    static Method mainMethod;
    /**
     * jfx reads this, so it is only valid after prepare has run.
     */
    static Class<?> clazz;

    public static void prepare(String mainClassName) throws Throwable {
        if (System.getProperty("os.name").startsWith("Windows")) {
            String appDataDir = System.getenv("PACKAGE_LOCALAPPDATA");
            // An unset or empty variable leaves both temp properties unchanged; for example "C:\X"
            // becomes "C:\X\Temp".
            if (appDataDir != null && !appDataDir.isEmpty()) {
                String tmpDir = Path.of(appDataDir, "Temp").toString();
                System.setProperty("jdk.net.unixdomain.tmpdir", tmpDir);
                System.setProperty("java.io.tmpdir", tmpDir);
            }
        }
        // Passing false loads the class without running its static initializers at this point.
        clazz = Class.forName(mainClassName, false, ClassLoader.getSystemClassLoader());
        try {
            mainMethod = getMainMethod(clazz);
        } catch (NoSuchMethodException e) {
            // getMethod only finds public methods, so a class with no public main(String[]) lands
            // here.
            if (isJFXApp(clazz)) {
                mainMethod = Launcher.class.getMethod("jfx", String[].class);
            } else {
                throw new RuntimeException("No main method found on class " + clazz.getName());
            }
        }
    }

    public static void jfx(String[] args) {
        // asSubclass would throw for a non-Application class; prepare only selects jfx after
        // isJFXApp returned true.
        Application.launch(clazz.asSubclass(Application.class), args);
    }

    public static String fromException(Throwable throwable) {
        String name = throwable.getClass().getName();
        if (throwable.getLocalizedMessage() != null)
            name += ": " + throwable.getLocalizedMessage();

        // Lowercasing with Locale.ROOT keeps the check independent of the default locale's casing
        // rules.
        if (System.getProperty("os.name").toLowerCase(Locale.ROOT).startsWith("mac"))   {
            if (throwable instanceof UnsatisfiedLinkError && throwable.getMessage() != null && throwable.getMessage().startsWith("Can't load library")) {
                name +=
                        "\n\n" +
                                "You might need to delete that file. " +
                                "See https://docs.example/redir/unsatisfied-link-error for further info.\n\n";
            }
        }

        // Only the top stack frame is appended, if there is one.
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        // For example, an IOException with message "x" gives "java.io.IOException: x   @ "
        // followed by the top frame's text.
        return stackTrace.length == 0 ? name : name + "   @ " + stackTrace[0].toString();
    }

    private static boolean isJFXApp(Class<?> clazz) {
        Class<?> sc = clazz.getSuperclass();
        while (sc != null) {
            // Matches by name and walks up to Object. The class itself is not checked, only its
            // ancestors.
            if (sc.getName().equals("javafx.application.Application"))
                return true;
            sc = sc.getSuperclass();
        }
        return false;
    }

    private static Method getMainMethod(Class<?> clazz) throws NoSuchMethodException {
        Method method = clazz.getMethod("main", String[].class);
        int modifiers = method.getModifiers();
        // A public instance main is found by getMethod but rejected here, rather than falling back
        // to jfx.
        if (!Modifier.isStatic(modifiers)) {
            throw new RuntimeException("The main method of " + clazz.getName() + " is not marked static.");
        }
        if (!Modifier.isPublic(modifiers)) {
            throw new RuntimeException("The main method of " + clazz.getName() + " is not public.");
        }
        if (method.getReturnType() != void.class) {
            throw new RuntimeException("The main method of " + clazz.getName() + " does not return void.");
        }
        return method;
    }
}
