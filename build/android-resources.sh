#!/usr/bin/env bash
# Unpacks the AAR dependencies, generates R and the resource apk with Debian's aapt (v1),
# and writes Robolectric's test_config.properties.
#   build/android-resources.sh <build dir> "<main-scope aars>" "<test-scope aars>"
set -euo pipefail
T=$1; MAIN_AARS=$2; TEST_AARS=$3
BASE=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$T/android" "$T/classes" "$T/test-classes" "$T/generated-sources/aapt"
unpack() {  # <aar> <classes dir>
  local d="$T/android/$(basename "$1" .aar)"
  if [ ! -d "$d" ]; then unzip -qo "$1" -d "$d"; fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; fi
  done
  return 0
}
res_args=(); pkgs=()
for a in $MAIN_AARS; do
  unpack "$a" "$T/classes"
  d="$T/android/$(basename "$a" .aar)"
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    r="$T/aar-res/$(basename "$d")"
    if [ ! -d "$r" ]; then
      mkdir -p "$r"; cp -r "$d/res/." "$r/"
      # aapt v1 reads no newer syntax: rewrite the copies, never the sources.
      find "$r" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<declare-styleable/,/<\/declare-styleable>/ s#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
        -e '/<declare-styleable/,/<\/declare-styleable>/ s#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
      find "$r" -name '*.xml' -path '*/layout*' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    fi
    res_args+=(-S "$r")
  fi
done
for a in $TEST_AARS; do unpack "$a" "$T/test-classes"; done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$BASE/src/main/res" "${res_args[@]}" --extra-packages "$extra" \
  -J "$T/generated-sources/aapt" -F "$T/android/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_custom_package=com.jalnolor.app
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/android/resources.ap_
PROPS
