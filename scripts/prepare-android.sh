#!/usr/bin/env bash
# Android's build steps for Maven, run by exec-maven-plugin before compiling: unpacks the AARs
# that Maven copied to target/aar, puts their classes on the class path, and builds the Android
# resources with Debian's aapt: the R classes of Capacitor and of every library, and the resource
# apk that Robolectric loads (named in com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
capacitor=$PWD/node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk

resources=(-S "$capacitor/res")
packages=()
for scope in main test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    mkdir -p "$classes"
    for aar in "$target/aar/$scope"/*.aar; do
        dir=$target/aar/unpacked/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        if [ -d "$dir/res" ]; then
            # aapt 1 knows neither <id name=.../> nor attributes newer than its framework-res.apk.
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
                -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
                -e '/android:lStar/d' {} +
            resources+=(-S "$dir/res")
        fi
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
        fi
    done
done

# Robolectric runs the debug build, whose merged manifest is debuggable (so Capacitor logs), with
# Capacitor's assets beside the app's.
sed 's|<application |<application android:debuggable="true" |' src/main/AndroidManifest.xml > "$target/AndroidManifest.xml"
mkdir -p "$target/assets" "$target/generated-sources/r"
cp -r "$capacitor/assets/." src/main/assets/. "$target/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$target/AndroidManifest.xml" -I "$framework" "${resources[@]}" -A "$target/assets" \
    -J "$target/generated-sources/r" --custom-package com.getcapacitor.android \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$target/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=io.galvomex.app
PROPERTIES
