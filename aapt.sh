#!/usr/bin/env bash
# Build step, run by Maven in generate-sources after the AARs are copied to target/aars: unpacks
# them and puts each AAR's classes on its class path (main AARs into target/classes, test AARs into
# target/test-classes), then runs aapt over the app's res and every main AAR's res. It writes R.java
# for the app and for each AAR's package, the resource apk, and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
for kind in main test; do
    dest=$t/classes
    [ "$kind" = test ] && dest=$t/test-classes
    for aar in "$t"/aars/$kind/*.aar; do
        rm -rf "${aar%.aar}" && mkdir "${aar%.aar}" && (cd "${aar%.aar}" && jar xf "$aar")
    done
    for jar in "$t"/aars/$kind/*/classes.jar "$t"/aars/$kind/*/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$dest" && jar xf "$jar"); fi
    done
done
rm -rf "$t/classes/META-INF" "$t/test-classes/META-INF"

res=()
packages=()
for aar in "$t"/aars/main/*/; do
    if [ -d "$aar/res" ]; then res+=(-S "$aar/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.galnebex.madbitdspplayer
PROPS
