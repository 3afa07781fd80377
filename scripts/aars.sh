#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks each AAR that the pom copied to
# target/aars (its classes into target/classes, its res/ and manifest beside), then has
# Debian's aapt make the R classes of the app, of com.cynenix.micms and of every AAR package,
# and the resource apk that Robolectric loads (target/test-classes/.../test_config.properties).
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
mkdir -p "$t/classes" "$t/aar-res" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=()
pkgs=(com.cynenix.micms)
for aar in "$t"/aars/*.aar; do
  d=$t/aar-res/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qq -n "$jar" -d "$t/classes" -x 'META-INF/*' 2>/dev/null || true
    done
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
# AARs that only the tests use (androidx.test, via Robolectric): classes only.
for aar in "$t"/test-aars/*.aar; do
  [ -f "$aar" ] || continue
  unzip -p "$aar" classes.jar > "$t/test-aar.jar"
  unzip -qq -n "$t/test-aar.jar" -d "$t/test-classes" -x 'META-INF/*' 2>/dev/null || true
done
rm -f "$t/test-aar.jar"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/app.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/app.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.solvanex.patient
PROPS
