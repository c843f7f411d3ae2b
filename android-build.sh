#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the AARs
# to target/aar/main (compile/runtime scope) and target/aar/test (test scope).
#   $1 = project basedir, $2 = project build directory (target), $3 = framework-res.apk for aapt -I
set -euo pipefail
BASE=$1
TARGET=$2
FRAMEWORK=$3

MANIFEST=$BASE/src/main/AndroidManifest.xml
RES=$BASE/src/main/res
ASSETS=$BASE/src/main/assets
GEN=$TARGET/generated-sources/r
APK=$TARGET/resources.ap_

rm -rf "$GEN" && mkdir -p "$GEN" "$TARGET/classes" "$TARGET/test-classes"

# unzip if present (fast), else the JDK's jar tool
xzip() { # $1 = archive, $2 = destination folder
  mkdir -p "$2"
  if command -v unzip >/dev/null 2>&1; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

# Unzip each AAR into a folder of its own: target/aar/<scope>/<artifact-version>/
for aar in "$TARGET"/aar/*/*.aar; do
  [ -f "$aar" ] || continue
  dir=${aar%.aar}
  rm -rf "$dir" && xzip "$aar" "$dir"
done

# Library classes: classes.jar (+ libs/*.jar) of main AARs -> target/classes, of test AARs -> target/test-classes
extract() { # $1 = dir holding unpacked AARs, $2 = destination class folder
  [ -d "$1" ] || return 0
  local d j
  for d in "$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && xzip "$j" "$2"
    done
  done
  return 0
}
extract "$TARGET/aar/main" "$TARGET/classes"
extract "$TARGET/aar/test" "$TARGET/test-classes"

# Resources: app res first, every AAR res as an overlay; R.java for app + each AAR package
RES_ARGS=(-S "$RES")
PKGS=()
for d in "$TARGET"/aar/main/*/; do
  [ -d "${d}res" ] && RES_ARGS+=(-S "${d}res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -n1)
  [ -n "$pkg" ] && PKGS+=("$pkg")
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")

ASSET_ARGS=()
[ -d "$ASSETS" ] && ASSET_ARGS=(-A "$ASSETS")

aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK" \
  "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  --extra-packages "$EXTRA" \
  -J "$GEN" -F "$APK"

# Robolectric locates manifest / resources / assets through this file on the test class path
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_merged_assets=$ASSETS
android_resource_apk=$APK
android_custom_package=$APP_PKG
PROPS
