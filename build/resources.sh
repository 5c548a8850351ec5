#!/bin/bash
# Resource step: puts each unpacked aar's classes.jar on the class path and runs Debian's aapt over
# the app's and the aars' resources, giving R (com.allelor and every aar package), the resource apk and
# the test_config.properties that Robolectric reads.
set -e
cd "$(dirname "$0")/.."
T=target
GEN=$T/generated-sources/r
mkdir -p $T/classes $T/test-classes/com/android/tools $GEN src/main/assets
# each copied aar (build/pom.xml's copy-dependencies) is unzipped beside itself, once
for aar in $(find $T/aars $T/test-aars -name '*.aar' 2>/dev/null); do
  [ -d "${aar%.aar}" ] || unzip -qo "$aar" -d "${aar%.aar}"
done
unpack() { for jar in $(find "$1" -name classes.jar 2>/dev/null); do unzip -qo "$jar" -d "$2"; done; }
unpack $T/aars $T/classes
unpack $T/test-aars $T/test-classes
RES=(-S src/main/res)
PKGS=()
for man in $(find $T/aars -name AndroidManifest.xml | sort); do
  dir=$(dirname "$man")/res
  [ -d "$dir" ] && [ -n "$(ls -A "$dir")" ] && RES+=(-S "$dir")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$man" | head -1)
  [ -n "$pkg" ] && PKGS+=("$pkg")
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${RES[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  ${EXTRA:+--extra-packages $EXTRA} -J $GEN -F $T/resources.ap_
B=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_resources=$B/src/main/res
android_merged_assets=$B/src/main/assets
android_resource_apk=$B/$T/resources.ap_
android_custom_package=com.allelor
PROPS
