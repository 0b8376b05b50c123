#!/usr/bin/env bash
# Builds the stand-in MSIXInstallStub.exe (see MSIXInstallStub.c) into the file named by $1, with
# Debian's mingw-w64 cross compiler (apt package gcc-mingw-w64-x86-64-win32). The icon and logo
# resources are a 1x1 PNG. No relocation section, so the resources stay the last section.
set -euo pipefail
out="$1"
src="$(cd "$(dirname "$0")" && pwd)"
if ! command -v x86_64-w64-mingw32-gcc >/dev/null; then
    echo "x86_64-w64-mingw32-gcc is missing: apt-get install gcc-mingw-w64-x86-64-win32" >&2
    exit 1
fi
work="$(mktemp -d)"
trap 'rm -rf "$work"' EXIT
echo 'iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==' | base64 -d > "$work/logo.png"
echo 'AAABAAEAAQEAAAEAIABGAAAAFgAAAIlQTkcNChoKAAAADUlIRFIAAAABAAAAAQgGAAAAHxXEiQAAAA1JREFUeNpjZPjPUA8AA4YBgFo0fWsAAAAASUVORK5CYII=' | base64 -d > "$work/icon.ico"
cp "$src/MSIXInstallStub.rc" "$work/"
(cd "$work" && x86_64-w64-mingw32-windres MSIXInstallStub.rc -O coff -o res.o)
mkdir -p "$(dirname "$out")"
x86_64-w64-mingw32-gcc -Os -s -Wl,--disable-reloc-section -o "$out" "$src/MSIXInstallStub.c" "$work/res.o"
