#!/usr/bin/env bash
# The Android part of the Maven build (run by exec-maven-plugin in generate-sources):
# unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes on the
# class paths, links every resource with Debian's aapt into R classes and a resource APK, and
# writes the test_config.properties through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar

# Koin 2.1.6 was built against android.arch and android.support: rewrite its names to androidx.
jetify() { java -cp "$T/tools/asm-9.7.jar:$T/tools/asm-commons-9.7.jar" scripts/Jetify.java "$1" "$2"; }

packages=()
res_dirs=()
for scope_dir in $T/aars/*; do
    scope=$(basename "$scope_dir")
    out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
    for aar in "$scope_dir"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir=$T/aar/$name
        if [ ! -f "$dir/.done" ]; then
            rm -rf "$dir"; mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                [ -f "$jar" ] || continue
                case "$name" in
                    koin-android*) jetify "$jar" "$out" ;;
                    *) unzip -q -o "$jar" -d "$out" ;;
                esac
            done
            if [ -d "$dir/res" ]; then
                # aapt v10 forms: plain <item type="id">, no format on redeclared android: attrs,
                # and forward references in layouts
                find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                    -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
                    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
                find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
            fi
            touch "$dir/.done"
        fi
        [ "$scope" = test ] && continue
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_dirs+=(-S "$dir/res"); fi
        pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        packages+=("$pkg")
    done
done

extra=$(printf '%s\n' "${packages[@]}" com.galridex.veridocsdk | sort -u | paste -sd: -)
rm -rf $T/generated-sources/r/*
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -I $FRAMEWORK --custom-package com.brisaza --extra-packages "$extra" \
    -J $T/generated-sources/r -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$(pwd)/$T/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.brisaza
EOF
