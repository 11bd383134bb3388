#!/usr/bin/env bash
# Unpacks each AAR that maven-dependency-plugin copied to target/aars: its classes.jar goes into
# target/classes, its res/ becomes an aapt overlay. aapt then makes R for the app, its two
# resource-using packages and every AAR package, and the resources file Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
out=target/aars-unpacked
rm -rf "$out"
mkdir -p "$out" target/classes target/generated-sources/r
overlays=()
packages=com.solretia.developertools:com.solretia.citaq_v8
for aar in target/aars/*.aar; do
    dir=$out/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d target/classes
    fi
    if [ -d "$dir/res" ]; then
        overlays+=(-S "$dir/res")
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages=$packages:$package
    fi
done
rm -rf target/classes/META-INF
assets=()
if [ -d src/main/assets ]; then
    assets=(-A src/main/assets)
fi
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${overlays[@]}" "${assets[@]}" \
    -I "$framework" -J target/generated-sources/r -F target/resources.ap_ \
    --extra-packages "$packages"
