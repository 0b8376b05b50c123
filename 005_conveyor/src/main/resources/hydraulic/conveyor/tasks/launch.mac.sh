#!/bin/sh
# Downloads the app for this Mac's CPU, puts it in /Applications (or ~/Applications when that isn't
# writable), clears the quarantine flag that stops self-signed apps from opening, and starts it.
# The site build fills in the three values below; an empty URL means no build for that CPU.
set -e

mac_amd64_zip_url=""
mac_aarch64_zip_url=""
app_name=""

case "$(uname -m)" in
  arm64) url="${mac_aarch64_zip_url:-$mac_amd64_zip_url}" ;;
  *) url="$mac_amd64_zip_url" ;;
esac
if [ -z "$url" ]; then
  echo "$app_name is not available for this Mac ($(uname -m))." >&2
  exit 1
fi

dir="/Applications"
[ -w "$dir" ] || { dir="$HOME/Applications"; mkdir -p "$dir"; }
tmp="$(mktemp -d)"
trap 'rm -rf "$tmp"' EXIT
echo "Downloading $app_name from $url"
curl -fL --progress-bar -o "$tmp/app.zip" "$url"
ditto -x -k "$tmp/app.zip" "$tmp/unzipped"
bundle="$(basename "$(ls -d "$tmp"/unzipped/*.app | head -n 1)")"
rm -rf "${dir:?}/$bundle"
mv "$tmp/unzipped/$bundle" "$dir/"
xattr -dr com.apple.quarantine "$dir/$bundle" 2>/dev/null || true
echo "Installed $app_name in $dir"
open "$dir/$bundle"
