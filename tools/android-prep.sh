#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support-library AARs' classes into target/classes,
# generates R with Debian's aapt and writes the resource package and test config that Robolectric reads.
set -euo pipefail
target=$1; framework=$2; base=$3
aars="$target/aars"; out="$target/aar"
mkdir -p "$out" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=()
for aar in $(find "$aars" -name '*.aar' | sort); do
    rel=${aar#"$aars"/}; dir="$out/${rel//\//_}"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || true
        for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || true; done
    fi
    case "$aar" in */com/android/support/*) [ -d "$dir/res" ] && res_args+=(-S "$dir/res");; esac
done
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout:androidx.core:androidx.coordinatorlayout
cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=bigolive.filters
CONF
