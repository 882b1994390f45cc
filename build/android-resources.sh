#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar onto the class path, then compiles the app's
# resources with every AAR's res/ into R classes (target/generated-sources/r) and the resource
# package target/bitmaker.ap_ that Robolectric reads (test_config.properties).
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res_args=() pkgs=()
for aar in "$t"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    d=$t/aar-x/$name
    unzip -qo "$aar" -d "$d"
    dest=$t/classes
    case $name in monitor-*) dest=$t/test-classes ;; esac
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest"
    # org.apache.http.legacy.jar holds only the platform's "Stub!" bodies of Apache HTTP (and
    # commons-codec/logging); the real httpcore/httpclient jars are on the class path instead.
    for j in "$d"/libs/*.jar; do case $j in */org.apache.http.legacy.jar) continue ;; esac; [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
    case $name in monitor-*) continue ;; esac
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt 1 knows <item type="id"> but not the newer <id> tag
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    ${extra:+--extra-packages "$extra"} \
    $( [ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets" ) \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/bitmaker.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/bitmaker.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.daltavex.bitmaker
PROPS
