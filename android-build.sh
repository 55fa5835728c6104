#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven copied, puts their classes on the class paths and makes
# R and the resource package with aapt, as the Android build would. Argument: Maven's target folder.
set -e
target=$1
base=$(dirname "$0")
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=(-S "$base/src/main/res")
packages=android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout
packages=$packages:android.support.v7.recyclerview:com.hannesdorfmann.mosby.mvp
for aar in "$target"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/exploded/$name"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    classes="$target/classes"
    [ -f "$target/aar/main/$name.aar" ] || classes="$target/test-classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x "META-INF/*" 2>/dev/null
    done
    [ -d "$dir/res" ] && [ -f "$target/aar/main/$name.aar" ] && res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" --extra-packages "$packages" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(realpath "$base/src/main/AndroidManifest.xml")
android_resource_apk=$(realpath "$target/resources.ap_")
android_custom_package=com.velvetra.demo
PROPS
