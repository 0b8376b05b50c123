/*
 * Stand-in for the native launcher of packaged JVM apps on Linux (launchers/linux/<cpu>/launcher in
 * the conveyor distribution). It really runs: it loads the app's bundled runtime, starts it through
 * JNI and runs the main class through hydraulic.conveyor.launcher.Launcher.prepare.
 *
 * The app build copies it into the app and overwrites the block that starts with SETTINGS_TOKEN
 * (see hydraulic.conveyor.jvm.JVMLauncher) with the launch settings, one per line after the token:
 * the runtime directory, the main class, then the JVM options. "<bin>" in them stands for the
 * directory holding the launcher.
 */
#include <dlfcn.h>
#include <jni.h>
#include <libgen.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define SETTINGS_TOKEN "JVM_LAUNCHER_SETTINGS 7d1c0a3e-3f4b-4d2a-9a61-5c0b8e2f4a10"
#define MAX_LINES 1024

/* Not static, so the compiler keeps the whole block in the file for the build to overwrite. */
char launch_settings[16384] = SETTINGS_TOKEN;

static char bin_dir[PATH_MAX];

static int fail(const char *message) {
    fprintf(stderr, "Launcher: %s\n", message);
    return 1;
}

/* A copy of line with each "<bin>" replaced by the launcher's directory. */
static char *expand(const char *line) {
    size_t length = strlen(bin_dir), size = strlen(line) + 1;
    for (const char *p = strstr(line, "<bin>"); p; p = strstr(p + 5, "<bin>")) size += length;
    char *result = malloc(size), *out = result;
    while (*line) {
        if (strncmp(line, "<bin>", 5) == 0) {
            memcpy(out, bin_dir, length);
            out += length;
            line += 5;
        } else {
            *out++ = *line++;
        }
    }
    *out = 0;
    return result;
}

/* Prints and clears a pending Java exception; true if there was one. */
static int java_failed(JNIEnv *env) {
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionDescribe(env);
    return 1;
}

int main(int argc, char **argv) {
    char exe[PATH_MAX];
    ssize_t length = readlink("/proc/self/exe", exe, sizeof exe - 1);
    if (length < 0) return fail("can't find its own file.");
    exe[length] = 0;
    strcpy(bin_dir, dirname(exe));

    char *settings = strchr(launch_settings, '\n');
    if (!settings) return fail("this launcher has no launch settings: it wasn't written by an app build.");
    char *lines[MAX_LINES];
    int count = 0;
    for (char *line = strtok(settings + 1, "\n"); line && count < MAX_LINES; line = strtok(NULL, "\n"))
        lines[count++] = expand(line);
    if (count < 2) return fail("the launch settings name no runtime and main class.");

    char libjvm[PATH_MAX];
    snprintf(libjvm, sizeof libjvm, "%s/lib/server/libjvm.so", lines[0]);
    void *jvm_library = dlopen(libjvm, RTLD_NOW);
    if (!jvm_library) return fail(dlerror());
    jint (*create_vm)(JavaVM **, void **, void *) = (jint (*)(JavaVM **, void **, void *)) dlsym(jvm_library, "JNI_CreateJavaVM");
    if (!create_vm) return fail(dlerror());

    JavaVMOption options[MAX_LINES];
    for (int i = 2; i < count; i++) options[i - 2].optionString = lines[i];
    JavaVMInitArgs vm_args = { JNI_VERSION_1_8, count - 2, options, JNI_FALSE };
    JavaVM *vm;
    JNIEnv *env;
    if (create_vm(&vm, (void **) &env, &vm_args) != JNI_OK) return fail("the Java runtime didn't start.");

    jclass launcher = (*env)->FindClass(env, "hydraulic/conveyor/launcher/Launcher");
    if (java_failed(env)) return 1;
    jmethodID prepare = (*env)->GetStaticMethodID(env, launcher, "prepare", "(Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, launcher, prepare, (*env)->NewStringUTF(env, lines[1]));
    if (java_failed(env)) return 1;

    /* Launcher.prepare leaves the method to run in Launcher.mainMethod: the app's main, or Launcher.jfx. */
    jobject method = (*env)->GetStaticObjectField(env, launcher,
        (*env)->GetStaticFieldID(env, launcher, "mainMethod", "Ljava/lang/reflect/Method;"));
    jclass method_class = (*env)->GetObjectClass(env, method);
    jclass owner = (jclass) (*env)->CallObjectMethod(env, method,
        (*env)->GetMethodID(env, method_class, "getDeclaringClass", "()Ljava/lang/Class;"));
    jobjectArray args = (*env)->NewObjectArray(env, argc - 1, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 1; i < argc; i++)
        (*env)->SetObjectArrayElement(env, args, i - 1, (*env)->NewStringUTF(env, argv[i]));
    (*env)->CallStaticVoidMethod(env, owner, (*env)->FromReflectedMethod(env, method), args);
    int status = java_failed(env);
    /* Waits for the app's other non-daemon threads, as the java command does. */
    (*vm)->DestroyJavaVM(vm);
    return status;
}
