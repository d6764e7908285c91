#!/bin/bash
# Debian's aapt compiles the app's res/ and every AAR's res/ into one resources apk, makes R.java for the
# app package and for every library package, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
OUT=${1:-target}; GEN=$OUT/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN" "$OUT/generated-test-resources/com/android/tools"
resdirs=(); pkgs=()
for d in "$OUT"/aar/*; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -s "$d/R.txt" ]; then pkgs+=("$pkg"); fi
  if [ -d "$d/res" ]; then
    # aapt1 reads no <id name="x"/> shorthand and no framework attrs newer than API 29
    r=$OUT/aar-res/$(basename "$d"); rm -rf "$r"; mkdir -p "$r"; cp -r "$d/res" "$r/"
    find "$r/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' {} +
    find "$r/res" -name '*.xml' -exec sed -i -E -e 's#<attr name="android:lStar"\s*/>##g' -e 's#android:lStar="[^"]*"##g' {} +
    resdirs+=(-S "$r/res")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$GEN" -F "$OUT/resources.ap_"
OUT=$(cd "$OUT" && pwd)
cat > "$OUT/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$OUT/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=org.welmenix.invest
PROPS
