#!/bin/sh
# Unpacks the support AARs onto the class path and has aapt make R and the resource package.
# Usage: sh aapt.sh <build dir> <framework-res.apk>
set -e
T=$1
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/unpacked"
RES=''
for a in "$T"/aars/*.aar; do
  d="$T/unpacked/$(basename "$a" .aar)"
  if [ ! -d "$d" ]; then mkdir -p "$d"; unzip -qo "$a" -d "$d"; fi
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$T/classes"; fi
  if [ -d "$d/res" ]; then RES="$RES -S $d/res"; fi
done
rm -rf "$T/classes/META-INF"
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res $RES \
  --extra-packages android.support.v7.appcompat:android.support.v7.preference:android.support.v7.recyclerview:android.support.compat:android.support.coreui:android.support.coreutils:android.support.fragment \
  -I "$2" -F "$T/resources.ap_" -A src/main/assets
B=$(cd "$T" && pwd); P=$(pwd)
printf 'android_resource_apk=%s/resources.ap_\nandroid_merged_manifest=%s/src/main/AndroidManifest.xml\nandroid_merged_assets=%s/src/main/assets\nandroid_custom_package=syvito.somaligabay\n' "$B" "$P" "$P" > "$T/test-classes/com/android/tools/test_config.properties"
