#!/bin/sh
# Run by the build in target/: puts each AAR's classes into classes/, then aapt links the manifest
# and res/ (with the AARs' resources) into the resource APK that Robolectric reads.
set -e
base=$1 framework=$2 target=$(pwd)
rm -rf aar-x gen && mkdir -p classes test-classes/com/android/tools gen
for aar in aar/*.aar; do
  name=$(basename "$aar" .aar)
  mkdir -p "aar-x/$name" && unzip -qo "$aar" -d "aar-x/$name"
  [ -f "aar-x/$name/classes.jar" ] && (cd classes && jar xf "../aar-x/$name/classes.jar")
  if [ -n "$(ls "aar-x/$name/res" 2>/dev/null)" ]; then
    res="$res -S aar-x/$name/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar-x/$name/AndroidManifest.xml")"
  fi
done
# aapt 1 reads ids only as items; Debian's framework-res predates android:lStar (core's colour lists).
sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g; s#<attr name="android:lStar"/>##' aar-x/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  $res -I "$framework" -J gen --extra-packages "${pkgs#:}" -F app.apk
# The same app under another package, for the updater's package check.
aapt package -f --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  $res -I "$framework" --rename-manifest-package com.torlezo.otra -F otra.apk
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$target/app.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.torlezo.iptv
PROPS
