#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class path and makes the R classes
# (com.common.android.R and each AAR's) with Debian's aapt. Called by maven-antrun-plugin.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
manifest=$base/src/main/AndroidManifest.xml
gen=$target/generated-sources/r
unpacked=$target/aar-unpacked
mkdir -p "$gen" "$unpacked" "$target/classes" "$target/aar-test-classes" "$target/test-config/com/android/tools"

unpack() { # aar, classes dir
  local name dir
  name=$(basename "$1" .aar)
  dir=$unpacked/$name
  rm -rf "$dir"
  mkdir -p "$dir"
  unzip -qo "$1" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*'; fi
}

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
  unpack "$aar" "$target/classes"
  dir=$unpacked/$(basename "$aar" .aar)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 reads only <item type="id">
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$target"/aar-test/*.aar; do
  [ -e "$aar" ] && unpack "$aar" "$target/aar-test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --custom-package com.common.android \
  -J "$gen" -M "$manifest" -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" -I "$framework" -F "$target/resources.ap_"

cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=com.common.android
PROPS
