#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources phase) with the project base dir.
# 1. unzips every AAR that maven-dependency-plugin copied to target/aar/{main,test}
# 2. puts each AAR's classes.jar (and libs/*.jar) onto the class path by unzipping it
#    into target/classes (main AARs) or target/test-classes (test-scoped AARs)
# 3. runs Debian's aapt once over the app's res/ plus every main AAR's res/, generating
#    R.java for the app and for every AAR package, and the binary resources apk.
set -euo pipefail
cd "${1:-.}"

AAPT="${AAPT:-aapt}"
FRAMEWORK_RES="${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
MANIFEST=src/main/AndroidManifest.xml
T=target

command -v "$AAPT" >/dev/null 2>&1 || { echo "android-prep: '$AAPT' not found; run: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-prep: $FRAMEWORK_RES missing; run: apt-get install -y android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null 2>&1 || { echo "android-prep: unzip not found; run: apt-get install -y unzip" >&2; exit 1; }

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)
res_args=()
asset_args=()
pkgs=()

unpack_all() {  # $1: folder of .aar files, $2: where their classes go, $3: "res" to feed aapt
  local aar name out jar pkg
  [ -d "$1" ] || return 0
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    out="$T/aar/unpacked/$name"
    rm -rf "$out"
    mkdir -p "$out"
    unzip -q -o "$aar" -d "$out"
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    [ "$3" = res ] || continue
    if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then res_args+=(-S "$out/res"); fi
    if [ -d "$out/assets" ] && [ -n "$(ls -A "$out/assets")" ]; then asset_args+=(-A "$out/assets"); fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n1)
    if [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ]; then pkgs+=("$pkg"); fi
  done
}

unpack_all "$T/aar/main" "$T/classes" res
unpack_all "$T/aar/test" "$T/test-classes" nores

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
mkdir -p "$T/generated-sources/r" "$T/aapt"
[ -d src/main/assets ] && asset_args=(-A src/main/assets "${asset_args[@]}")

set -x
"$AAPT" package -f -m --auto-add-overlay \
  --extra-packages "$extra" \
  -M "$MANIFEST" \
  -S src/main/res "${res_args[@]}" \
  "${asset_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$T/generated-sources/r" \
  -F "$T/aapt/resources.apk"
