/*
 * Stands in for the native launcher of packaged JVM apps on Windows (launchers/windows/amd64/launcher.exe
 * in the conveyor distribution), which the Windows app task copies, fills, gives the app's icon and
 * manifest, and signs. It holds what they need: the block after SETTINGS_TOKEN that
 * hydraulic.conveyor.jvm.JVMLauncher overwrites with the launch settings, and a resource section
 * (see launcher-windows.rc), linked with no relocation section so that it stays the last section.
 * Run, it prints the launch settings instead of starting the app.
 */
#include <stdio.h>

volatile char launch_settings[16384] = "JVM_LAUNCHER_SETTINGS 7d1c0a3e-3f4b-4d2a-9a61-5c0b8e2f4a10";

int main(void) {
    puts((const char *) launch_settings);
    return 0;
}
