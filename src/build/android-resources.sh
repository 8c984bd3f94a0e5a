#!/usr/bin/env bash
# Build step run by Maven (pom.xml): unpacks the support library AARs that Maven copied to
# target/aar and target/aar-test, puts their classes on the class paths (Maven puts no AAR
# there) and makes R and the resource apk with Debian's aapt.
set -euo pipefail
base=$1
target=$2
for aar in "$target"/aar/*.aar "$target"/aar-test/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    classes=$target/classes
    case $aar in */aar-test/*) classes=$target/test-classes ;; esac
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    mkdir -p "$classes"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$classes"; fi
done
resources=()
packages=()
for dir in "$target"/aar/*/; do
    if [ -d "$dir/res" ]; then resources+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
assets=()
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk "${assets[@]}" \
    -S "$base/src/main/res" "${resources[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
