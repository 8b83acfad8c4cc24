#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs that Maven copied into target/aar and
# target/aar-test, puts their classes on the classpath (target/classes, and target/test-classes for
# the test AARs) and makes R for the app and every library with Debian's aapt, with
# target/resources.ap_ (resources, manifest and assets) for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
res=() pkgs=()
for aar in target/aar/*.aar target/aar-test/*.aar; do
    [ -f "$aar" ] || continue
    dir="${aar%.aar}"
    dest=target/classes
    case "$aar" in target/aar-test/*) dest=target/test-classes ;; esac
    rm -rf "$dir" && mkdir -p "$dir" "$dest" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*'
    done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] || [ -s "$dir/R.txt" ]; then
        pkgs+=("$pkg")
    fi
    # support 28.0.0 and androidx 1.0.0 hold the same resources: aapt gets androidx's only
    case "$(basename "$aar")" in com.android.support.*) continue ;; esac
    [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && res+=(-S "$dir/res")
done
mkdir -p target/generated-sources/r
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" "${assets[@]}" --extra-packages "$extra" \
    -J target/generated-sources/r -F target/resources.ap_
