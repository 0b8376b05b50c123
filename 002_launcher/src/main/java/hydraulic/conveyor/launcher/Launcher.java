package hydraulic.conveyor.launcher;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;

import javafx.application.Application;

public class Launcher {
    static Method mainMethod;
    static Class<?> clazz;

    public static void prepare(String mainClassName) throws Throwable {
        // Loading without initialization defers static initializers until the main method is
        // invoked.
        clazz = Class.forName(mainClassName, false, ClassLoader.getSystemClassLoader());
        try {
            mainMethod = getMainMethod(clazz);
        } catch (NoSuchMethodException e) {
            // JavaFX applications without a main method are started through Application.launch.
            if (isJFXApp(clazz)) {
                // The jfx method has the same String[] signature as main, so callers invoke either
                // one the same way.
                mainMethod = Launcher.class.getMethod("jfx", String[].class);
            } else {
                throw new RuntimeException("No main method found on class " + clazz.getName());
            }
        }
    }

    public static void jfx(String[] args) {
        Application.launch(clazz, args);
    }

    public static String fromException(Throwable ex) {
        String message = ex.getClass().getName();
        if (ex.getLocalizedMessage() != null)
            message += ": " + ex.getLocalizedMessage();
        // The hint applies only on macOS and only to library load failures.
        if (System.getProperty("os.name").toLowerCase(Locale.ROOT).startsWith("mac") && ex instanceof UnsatisfiedLinkError && ex.getMessage() != null && ex.getMessage().startsWith("Can't load library")) {
            message =
                    message + "\n\n" +
                            "You might need to delete that file. See https://launcher-docs.example/redir/unsatisfied-link-error for further info." + "\n\n";
        }

        // Assumes a non-empty stack trace; an exception without frames would throw here.
        message = message + "   @ " + ex.getStackTrace()[0].toString();
        return message;
    }


    private static boolean isJFXApp(Class<?> clazz) {
        Class<?> sc = clazz.getSuperclass();
        // Only the superclass chain is walked, matched by name so the check does not itself need
        // to load the JavaFX class.
        while (sc != null) {
            if (sc.getName().equals("javafx.application.Application"))
                return true;
            sc = sc.getSuperclass();
        }
        return false;
    }

    private static Method getMainMethod(Class<?> clazz) throws NoSuchMethodException {
        // getMethod finds only public methods, so the public check below never fails.
        Method mainMethod = clazz.getMethod("main", String[].class);
        int modifiers = mainMethod.getModifiers();
        if (!Modifier.isStatic(modifiers))
            throw new RuntimeException("The main method of " + clazz.getName() + " is not marked static.");
        if (!Modifier.isPublic(modifiers))
            throw new RuntimeException("The main method of " + clazz.getName() + " is not public.");
        if (mainMethod.getReturnType() != void.class)
            throw new RuntimeException("The main method of " + clazz.getName() + " does not return void.");
        return mainMethod;
    }
}
