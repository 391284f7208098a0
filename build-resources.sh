#!/usr/bin/env bash
# Build step that Maven has no plugin for (run by pom.xml in generate-sources): installs the pinned
# @capacitor/android, puts each AAR's classes on the class path, and links the app's, Capacitor's and
# the AARs' resources with Debian's aapt into the R classes of Capacitor and the libraries plus one
# resources apk, which Robolectric finds through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
capacitor=node_modules/@capacitor/android/capacitor/src/main
[ -d "$capacitor" ] || npm ci --no-audit --no-fund

rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/generated-sources/r target/classes target/test-classes/com/android/tools
resources=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in target/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=target/aar/$name
    unzip -qo "$aar" -d "$dir"
    # androidx.test AARs come with Robolectric and belong on the test class path only.
    classes=target/classes
    case "$name" in monitor|espresso-idling-resource) classes=target/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
    [ "$classes" = target/classes ] || continue
    if [ -d "$dir/res" ]; then
        # aapt (v1) knows only the older spelling of an id declaration.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' {} +
        resources+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done

(cd target/framework && rm -f ../framework.apk && zip -q0 ../framework.apk resources.arsc AndroidManifest.xml)
# --custom-package keeps aapt from writing a second com.renvetro.memovault.R: the committed R.java
# serves the app, and res/values/public.xml gives its resources the ids that it holds.
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${resources[@]}" -A "$capacitor/assets" \
    -I target/framework.apk -J target/generated-sources/r \
    --custom-package com.getcapacitor.android --extra-packages "$packages" \
    -F target/resources.ap_

cat > target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_merged_assets=$PWD/$capacitor/assets
android_custom_package=com.renvetro.memovault
PROPERTIES
