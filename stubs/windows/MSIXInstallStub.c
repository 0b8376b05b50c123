/*
 * Stands in for the native MSIX install and update-check stub (MSIXInstallStub.exe) that the
 * Windows package tasks copy, patch and sign. It holds what they patch: the burned-in data block
 * after its token, an icon group and the "PNG" resources 0 and 1 (see MSIXInstallStub.rc).
 * Run, it prints the strings written into the block instead of installing or updating anything.
 */
#include <stdio.h>
#include <string.h>

/* The token is overwritten by the data: eight NUL-terminated strings, then the flags byte. */
volatile char burnedInData[16 * 1024] = "BURNED_IN_DATA F9C74507-94B5-4686-836C-B1958AC34633";

int main(void) {
    static const char *names[] = { "Download URI base", "App installer path", "Launch URL", "Package full name",
                                   "App executable", "Certificate file", "EXE installer", "Display name" };
    const char *p = (const char *) burnedInData;
    for (int i = 0; i < 8; i++) {
        printf("%s: %s\n", names[i], p);
        p += strlen(p) + 1;
    }
    printf("Flags: %d\n", *p);
    return 0;
}
