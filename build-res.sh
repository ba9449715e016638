#!/bin/sh
# Run by Maven in generate-sources: unpacks the AARs that Maven copied to target/aars, puts their
# classes in target/classes, makes R (app and libraries) and the resource APK with Debian's aapt,
# and tells Robolectric where the manifest and resources are.
set -e
t="$PWD/target"
mkdir -p "$t/classes" "$t/aar" "$t/gen" "$t/test-classes/com/android/tools"
res=""
packages=""
for aar in "$t"/aars/*.aar; do
    dir="$t/aar/$(basename "$aar" .aar)"
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$t/classes"; fi
    done
    if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
    --extra-packages "$(echo "$packages" | tr -s ':' | sed 's/^://')" -J "$t/gen" -F "$t/resources.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=com.ixvoro.freevpn2021
PROPS
