#!/usr/bin/env bash
# Does what Gradle's Android plugin would, for Maven: unpacks each AAR's classes onto the class path
# (test-only AARs onto the test class path), makes R.java for the app and for every library package
# with Debian's aapt, writes the resource apk, and tells Robolectric where it is.
# Usage: scripts/android-res.sh TARGET_DIR   (run from the project root, by the pom)
set -euo pipefail
T=$1
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar/x"
res=(); pkgs=()
for aar in "$T"/aar/all/*.aar; do
  name=$(basename "$aar" .aar); x="$T/aar/x/$name"
  unzip -qo "$aar" -d "$x"
  out="$T/test-classes"; [ -f "$T/aar/main/$name.aar" ] && out="$T/classes"
  for j in "$x/classes.jar" "$x"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
  done
  [ -f "$T/aar/main/$name.aar" ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  if [ -d "$x/res" ]; then
    # aapt 10 (API 29) knows neither android:lStar nor aapt2's short <id name="x"/>.
    find "$x/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$x/res")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^app.velvalia.video$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets -I "$FW" -J "$T/generated-sources/r" \
  --extra-packages "$extra" -F "$T/resources.ap_"
# With android:lStar gone its styleable index is missing; androidx.core and media3 read it: alias it.
find "$T/generated-sources/r" -name R.java -exec sed -i \
  's/^\(\s*public static \(final \)\?int \)ColorStateListItem_lStar\s*=\s*\([^;]*\);/&\n\1ColorStateListItem_android_lStar = \3;/' {} +
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=app.velvalia.video
PROPS
