#!/bin/sh
# Run by the build in target/: puts each AAR's classes into classes/, then aapt links the manifest
# and res/ (with the appcompat and core AAR resources) into the resource APK that Robolectric reads.
set -e
base=$1 framework=$2 target=$(pwd)
rm -rf aar-x gen && mkdir -p classes test-classes/com/android/tools gen
for aar in aar/*.aar; do
  name=$(basename "$aar" .aar)
  mkdir -p "aar-x/$name" && unzip -qo "$aar" -d "aar-x/$name"
  [ -f "aar-x/$name/classes.jar" ] && (cd classes && jar xf "../aar-x/$name/classes.jar")
done
# Debian's framework-res predates android:lStar, which only core's colour state lists name.
sed -i 's#<attr name="android:lStar"/>##' aar-x/core/res/values/values.xml
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  -S aar-x/appcompat/res -S aar-x/core/res -I "$framework" -J gen \
  --extra-packages androidx.appcompat:androidx.core -F app.apk
# The same app under another package, for the updater's package check.
aapt package -f --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  -S aar-x/appcompat/res -S aar-x/core/res -I "$framework" \
  --rename-manifest-package com.torlezo.otra -F otra.apk
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$target/app.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.torlezo.iptv
PROPS
